/*
 * Lists each ordered product as an inflated row showing name, serial and deal price, in the order
 * of the products list. The section is hidden when there are no products.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

public class ProductSection extends BaseSection {

	ViewGroup groupItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_product_info, null);
		groupItems = (ViewGroup) view.findViewById(R.id.group_items);
		return view;
	}
	
	@Override
	public void refresh()
	{
		OrderInfo order = getOrderInfo();

		// Rows are cleared before the empty check, so an order without products leaves no old rows
		// behind.
		groupItems.removeAllViews();
		
		if (order.products == null || order.products.size() == 0)
		{
			getView().setVisibility(View.GONE);
		}
		else
		{
			getView().setVisibility(View.VISIBLE);
			
			LayoutInflater li = LayoutInflater.from(getActivity());
			
			for(OrderInfo.ProductOrder pdt : order.products)
			{
				View view = li.inflate(R.layout.sec_product_info_item, null);
				
				TextView textTitle = (TextView) view.findViewById(R.id.text_title);
				TextView textSerial = (TextView) view.findViewById(R.id.text_serial);
				TextView textPrice = (TextView) view.findViewById(R.id.text_price);
				
				// Each product entry is expected to carry a non-null info object to supply the
				// name.
				textTitle.setText(pdt.info.Name);
				textSerial.setText(pdt.serial);
				// For example, a dealPrice of 1999 is shown as "¥1999.00".
				textPrice.setText(String.format("¥%.2f", pdt.dealPrice));
				
				groupItems.addView(view);
			}
			
		}
	}
}
