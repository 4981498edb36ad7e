/*
 * Shows the devices on an order as a grid of cells, with an add-device cell at the end. Picking a
 * product in ProductInfoDialog locks its serial on the server, and only a successful lock adds an
 * OrderInfo.ProductOrder to orderInfo.products. Each cell's close button unlocks the serial on the
 * server and removes the product. refresh rebuilds every product cell from that list, and it hides
 * the form for telephone and solo-card orders.
 */
package com.zalvafen.isalehall.ui.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.ProductInfoDialog;

import java.util.ArrayList;

import network.ResultCallback;

import utility.ImageAsyncLoader;
import utility.Metrics;

public class ProductFragment extends BaseFormFragment {

	View btnAddNewDevice;
	ViewGroup groupItems;
	/**
	 * Cell width, height and margin in pixels, computed in onCreate from 200 dp, 300 dp and 5 dp.
	 * onCreateView and refresh rely on these values already being set.
	 */
	int itemWidth;
	int itemHeight;
	int gap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemWidth = Metrics.dpToPixel(getActivity(), 200);
		itemHeight = Metrics.dpToPixel(getActivity(), 300);
		gap = Metrics.dpToPixel(getActivity(), 5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.form_product, null);

		// The add cell is inflated on its own and added first, so it stays the last child once
		// product cells are inserted in front of it.
		btnAddNewDevice = inflater.inflate(R.layout.view_device_add, null);
		groupItems = (ViewGroup)view.findViewById(R.id.group_items);
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		lp.width = itemWidth;
		lp.height = itemHeight;
		lp.bottomMargin = gap;
		lp.rightMargin = gap;
		lp.leftMargin = gap;
		lp.topMargin = gap;
		groupItems.addView(btnAddNewDevice, lp);
		btnAddNewDevice.setOnClickListener(onAddDeviceClick);
		return view;
	}

	View.OnClickListener onAddDeviceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductInfoDialog dlg = new ProductInfoDialog(onProductSelected);
			dlg.show(getFragmentManager(), null);
		}
	};

	/**
	 * While a lock request is pending, the add cell is disabled and shows its busy group instead
	 * of its idle group.
	 */
	void disableAddDevice() {
		btnAddNewDevice.setEnabled(false);
		btnAddNewDevice.findViewById(R.id.group_busy).setVisibility(View.VISIBLE);
		btnAddNewDevice.findViewById(R.id.group_idle).setVisibility(View.GONE);
	}

	void enableAddDevice() {
		btnAddNewDevice.setEnabled(true);
		btnAddNewDevice.findViewById(R.id.group_busy).setVisibility(View.GONE);
		btnAddNewDevice.findViewById(R.id.group_idle).setVisibility(View.VISIBLE);
	}

	ProductInfoDialog.OnProductSelectedListener onProductSelected = new ProductInfoDialog.OnProductSelectedListener() {
		@Override
		public void onProductSelected(final ProductInfo product, final String serial, final float dealPrice) {
			// The add cell stays busy until the lock request answers. It is then enabled again
			// whether or not the lock succeeded, and a failed lock adds nothing to the order.
			disableAddDevice();
			ProductInfo.lockIMEI(Account.getCurrentAccount().CompanyID, serial, new ResultCallback<Boolean>() {
				@Override
				public void onResult(Boolean succeed, String message, Boolean data) {
					enableAddDevice();
					if (succeed) {
						onLockIMEISucceed(product, serial, dealPrice);
					}
				}
			});

		}
	};

	/**
	 * Runs after a successful lock and creates the product list the first time it is needed. The
	 * grid is not changed here.
	 */
	void onLockIMEISucceed(final ProductInfo product, final String serial, final float dealPrice) {
		OrderInfo orderInfo = getOrderInfo();
		if (orderInfo.products == null)
			orderInfo.products = new ArrayList<>();
		OrderInfo.ProductOrder pdtOrder = new OrderInfo.ProductOrder(product, serial, dealPrice);
		orderInfo.products.add(pdtOrder);
		notifyOrderInfoChanged();
	}

	@Override
	public void refresh() {
		OrderInfo orderInfo = getOrderInfo();
		if (orderInfo.type == OrderInfo.Type.Telephone || orderInfo.type == OrderInfo.Type.SoloCard)
			getView().setVisibility(View.GONE);
		else
			getView().setVisibility(View.VISIBLE);
		// keep only the trailing "add device" cell
		while (groupItems.getChildCount() > 1)
			groupItems.removeViewAt(0);
		if (orderInfo.products != null) {
			for (final OrderInfo.ProductOrder product : orderInfo.products) {
				// Each product gets a newly inflated cell, tagged with its ProductOrder.
				final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_product_cell_with_close, null);
				final TextView textTitle = (TextView)view.findViewById(R.id.text_title);
				final TextView textPrice = (TextView)view.findViewById(R.id.text_price);
				final TextView textSerial = (TextView)view.findViewById(R.id.text_serial);
				final ImageAsyncLoader imageThumb = (ImageAsyncLoader)view.findViewById(R.id.image_thumb);
				View btnClose = view.findViewById(R.id.btn_close);
				btnClose.setVisibility(View.VISIBLE);
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						view.findViewById(R.id.btn_close).setVisibility(View.GONE);
						view.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
						// Unlocks by the stored serial under the current account's CompanyID. The
						// cell and the list entry are removed only on success; otherwise the close
						// button comes back.
						ProductInfo.unlockIMEI(Account.getCurrentAccount().CompanyID, product.serial, new ResultCallback<Boolean>() {
							@Override
							public void onResult(Boolean succeed, String message, Boolean data) {
								view.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
								view.findViewById(R.id.progress_loading).setVisibility(View.GONE);
								if (succeed){
									groupItems.removeView(view);
									getOrderInfo().products.remove(product);
									notifyOrderInfoChanged();
								}
							}
						});
					}
				});
				textTitle.setText(product.info.Name);
				textPrice.setText(String.format("¥%.2f", product.dealPrice));
				textSerial.setText(product.serial);
				// The thumbnail URL is Server.ServerAddress followed directly by the product's
				// Picture path.
				imageThumb.loadUrl(Server.ServerAddress + product.info.Picture);
				view.setTag(product);
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
				lp.width = itemWidth;
				lp.height = itemHeight;
				lp.bottomMargin = gap;
				lp.rightMargin = gap;
				lp.leftMargin = gap;
				lp.topMargin = gap;
				// Inserting at childCount - 1 keeps the add cell last and the products in list
				// order. With two products the grid goes from [add] to [p1, add] to [p1, p2, add].
				groupItems.addView(view, groupItems.getChildCount() - 1, lp);
			}
		}
	}
}
