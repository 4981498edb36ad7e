/*
 * Shows the products picked for an order as a grid of cells ending in an add tile, and exposes
 * them as a JSON array and a price total. Picking a product in the dialog first locks its serial
 * on the server; only on success is an order record added to productList and a cell inserted
 * before the tile. A cell's close button unlocks the serial, and on success removes both the cell
 * and the record. productList is what getData, getPrice and checkDataError read, so each cell is
 * created and dropped together with its record, and every change calls notifyPriceChanged.
 */
package com.zalvafen.isalehall.inputs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.ProductInfoDialog;

import java.util.LinkedList;
import java.util.List;

import network.ResultCallback;

import utility.ImageAsyncLoader;
import utility.Metrics;

public class ProductsInputViewController extends InputViewController
{
	/**
	 * Tile that opens the product dialog; it is added first and cells are inserted at childCount -
	 * 1, so it stays the last child of groupItems.
	 */
	View btnAddNewDevice;
	ViewGroup groupItems;
	
	TextView textTitle;
	TextView textPrice;
	TextView textSerial;
	ImageAsyncLoader imageThumb;
	View btnClose;
	
	/**
	 * Cell size and margin in pixels, set in the constructor from 200, 300 and 5 dp.
	 */
	int itemWidth;
	int itemHeight;
	int gap;
	
	/**
	 * One record per cell; getData and getPrice both walk this list in insertion order.
	 */
	List<OrderInfo.ProductOrder> productList = new LinkedList<OrderInfo.ProductOrder>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ActionFormData inputData)
	{
		// Inflated without a parent, so each child added to groupItems gets explicit GridLayout
		// params.
		View view = inflater.inflate(R.layout.action_input_frameproduct, null);		
		btnAddNewDevice = inflater.inflate(R.layout.action_input_product, null);
		
		groupItems = (ViewGroup)view.findViewById(R.id.group_items);
		
		GridLayout.LayoutParams lp = new  GridLayout.LayoutParams();
		lp.width = itemWidth;
		lp.height = itemHeight;
		lp.bottomMargin = gap;
		lp.rightMargin = gap;
		lp.leftMargin = gap;
		lp.topMargin = gap;
		groupItems.addView(btnAddNewDevice, lp);
		
		btnAddNewDevice.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ProductInfoDialog dlg = new ProductInfoDialog(onProductSelected);
				dlg.show(getFragmentManager(), null);	
			}
		});
		
		return view;
	}
	
	/**
	 * Disables the tile and swaps in its busy group while a lock request is pending, so a second
	 * pick cannot start during the call.
	 */
	void disableAddDevice()
	{
		btnAddNewDevice.setEnabled(false);
		btnAddNewDevice.findViewById(R.id.group_busy).setVisibility(View.VISIBLE);
		btnAddNewDevice.findViewById(R.id.group_idle).setVisibility(View.GONE);
	}
	
	void enableAddDevice()
	{
		btnAddNewDevice.setEnabled(true);
		btnAddNewDevice.findViewById(R.id.group_busy).setVisibility(View.GONE);
		btnAddNewDevice.findViewById(R.id.group_idle).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs only after the server reports the lock succeeded; the record is stored before the cell
	 * is built so the price update in addProductView already counts it.
	 */
	void onLockIMEISucceed(final ProductInfo product, final String serial, final float dealPrice)
	{
		OrderInfo.ProductOrder pdtOrder = new OrderInfo.ProductOrder(product, serial, dealPrice);
		productList.add(pdtOrder);
		addProductView(pdtOrder);	
	}
	
	/**
	 * Receives the product, serial and deal price from the dialog and turns them into a lock
	 * request for the current account's company.
	 */
	ProductInfoDialog.OnProductSelectedListener onProductSelected = new ProductInfoDialog.OnProductSelectedListener() 
	{	
		@Override
		public void onProductSelected(final ProductInfo product, final String serial, final float dealPrice) 
		{
			disableAddDevice();
				
			ProductInfo.lockIMEI(Account.getCurrentAccount().CompanyID, serial, new ResultCallback<Boolean>() 
			{				
				@Override
				public void onResult(Boolean succeed, String message, Boolean data) 
				{
					// The tile is restored whatever the outcome, so a failed lock adds nothing and
					// the user can pick again.
					enableAddDevice();
					
					if ( succeed == true )
						onLockIMEISucceed(product, serial, dealPrice);
				}
			});			
		}
	};
	
	public ProductsInputViewController(Context context, ActionFormData inputData) 
	{
		super(context, inputData);
		
		itemWidth = Metrics.dpToPixel(getContext(), 200);
		itemHeight = Metrics.dpToPixel(getContext(), 300);
		gap = Metrics.dpToPixel(getContext(), 5);
	}
	
	/**
	 * These fields are overwritten on every call and end up pointing at the newest cell; each
	 * cell's own click handler uses its captured view instead.
	 */
	public void addProductView(final OrderInfo.ProductOrder product) 
	{
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_product_cell_with_close, null);
		
		textTitle = (TextView)view.findViewById(R.id.text_title);
		textPrice = (TextView)view.findViewById(R.id.text_price);
		textSerial = (TextView)view.findViewById(R.id.text_serial);
		imageThumb = (ImageAsyncLoader)view.findViewById(R.id.image_thumb);
		btnClose = view.findViewById(R.id.btn_close);	
		
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Hides the close button and shows the spinner until the unlock reply, so the same
				// serial is not unlocked twice.
				view.findViewById(R.id.btn_close).setVisibility(View.GONE);
				view.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
				
				ProductInfo.unlockIMEI(Account.getCurrentAccount().CompanyID, product.serial, new ResultCallback<Boolean>() 
				{
					@Override
					public void onResult(Boolean succeed, String message, Boolean data) 
					{
						view.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
						view.findViewById(R.id.progress_loading).setVisibility(View.GONE);
						
						if ( succeed == true )
						{
							// A failed unlock restores the button and leaves the cell and record
							// in place.
							groupItems.removeView(view);
							productList.remove(product);		
							
							notifyPriceChanged();
						}
					}
				});				
			}
		});
		
		textTitle.setText(product.info.Name);
		// Two decimals after the currency sign, e.g. a dealPrice of 1299.5 shows as ¥1299.50.
		textPrice.setText(String.format("¥%.2f", product.dealPrice));
		textSerial.setText(product.serial);
		imageThumb.setEmptyImageResource(R.drawable.icon_no_data);
		imageThumb.loadUrl(Server.ServerAddress + product.info.Picture);
		view.setTag(product);
		
		GridLayout.LayoutParams lp = new  GridLayout.LayoutParams();
		lp.width = itemWidth;
		lp.height = itemHeight;
		lp.bottomMargin = gap;
		lp.rightMargin = gap;
		lp.leftMargin = gap;
		lp.topMargin = gap;
		// Inserts just before the tile: with only the tile present the count is 1, so the cell
		// goes to index 0.
		groupItems.addView(view, groupItems.getChildCount() - 1, lp);
		
		notifyPriceChanged();
	}

	@Override
	public Object getData() 
	{
		// Serializes each record with its own toJsonObject; an empty list gives an empty array.
		JSONArray jsarr = new JSONArray();
		
		for ( OrderInfo.ProductOrder pdt : productList )
		{
			jsarr.add(pdt.toJsonObject());
		}
		
		return jsarr;
	}
	
	@Override
	public float getPrice()
	{
		// Float sum of deal prices, 0 when nothing was added.
		float total = 0;
		
		for ( OrderInfo.ProductOrder pdt : productList )
		{
			total += pdt.dealPrice;
		}

		return total;
	}

	@Override
	public String checkDataError(InputGroupController group) 
	{
		// A required field needs at least one non-null record; an optional field always passes.
		if ( getInputData().required )
		{
			if ( productList.isEmpty() )
				return "添加终端";
			
			for ( OrderInfo.ProductOrder pdt : productList )
			{
				if ( pdt == null )
					return "添加终端";
			}
			
			return null;
		}
		else
		{
			return null;
		}	
	}

	@Override
	public void setData(Object data) 
	{
		// Anything but a JSONArray is ignored; otherwise the records are rebuilt from each
		// element, which must be a JSONObject with IMEI, Price and Picture keys.
		if ( data == null || data instanceof JSONArray == false )
			return;
	
		productList.clear();
		
		for ( int i = 0; i < ((JSONArray)data).size(); ++i )
		{
			JSONObject jsobj = (JSONObject)((JSONArray)data).get(i);
			
			try {
				final String imei = jsobj.getString("IMEI");
				// Price is read as a double and narrowed to float; a missing key throws here, the
				// catch below skips that element and the loop continues.
				final float price = jsobj.getDouble("Price").floatValue();
				
				final OrderInfo.ProductOrder productOrder = new OrderInfo.ProductOrder(new ProductInfo(jsobj), imei, price); 
				productList.add(productOrder);
				
				final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_product_cell_with_close, null);
				
				TextView textTitle = (TextView)view.findViewById(R.id.text_title);
				TextView textPrice = (TextView)view.findViewById(R.id.text_price);
				TextView textSerial = (TextView)view.findViewById(R.id.text_serial);
				ImageAsyncLoader imageThumb = (ImageAsyncLoader)view.findViewById(R.id.image_thumb);
				final View btnClose = view.findViewById(R.id.btn_close);	
				
				btnClose.setVisibility(View.VISIBLE);
				btnClose.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						view.findViewById(R.id.btn_close).setVisibility(View.GONE);
						view.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
						
						ProductInfo.unlockIMEI(Account.getCurrentAccount().CompanyID, productOrder.serial, new ResultCallback<Boolean>() 
						{
							@Override
							public void onResult(Boolean succeed, String message, Boolean data) 
							{
								view.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
								view.findViewById(R.id.progress_loading).setVisibility(View.GONE);
								
								if ( succeed == true )
								{
									groupItems.removeView(view);
									productList.remove(productOrder);		
									
									notifyPriceChanged();
								}
							}
						});	
					}
				});
				
				// These labels carry text prefixes and the price uses float's default text, e.g.
				// 1299.5 shows as 1299.5.
				textTitle.setText("名称：" + productOrder.info.Name);
				textPrice.setText("价格：" + productOrder.dealPrice);
				textSerial.setText("串码：" + productOrder.serial);
				imageThumb.setEmptyImageResource(R.drawable.icon_no_data);
				// The picture path is taken straight from the element and appended to the server
				// address.
				imageThumb.loadUrl(Server.ServerAddress + jsobj.getString("Picture"));
				
				GridLayout.LayoutParams lp = new  GridLayout.LayoutParams();
				lp.width = itemWidth;
				lp.height = itemHeight;
				lp.bottomMargin = gap;
				lp.rightMargin = gap;
				lp.leftMargin = gap;
				lp.topMargin = gap;
				groupItems.addView(view, groupItems.getChildCount() - 1, lp);
			} catch (Exception e) {
				;
			}
		}	
	}

}
