/*
 * Shows the order's installation address, city and area in three edit fields. The section is
 * hidden when the order has no address title, and hidden again if all three fields end up empty
 * after filling.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

public class AddressInfoSection extends BaseSection {

	EditText editInstallAddress;
	EditText editInstallCity;
	EditText editInstallArea;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_adress_info, null);
		editInstallCity = (EditText) view.findViewById(R.id.edit_install_city);
		editInstallArea = (EditText) view.findViewById(R.id.edit_install_area);
		editInstallAddress = (EditText) view.findViewById(R.id.edit_install_address);
		return view;
	}
	@Override
	public void refresh()
	{
		final OrderInfo order = getOrderInfo();
		
		if (order.address == null || order.address.Title == null)
		{
			// In this branch the fields are not touched, so they keep any text left from an
			// earlier refresh.
			getView().setVisibility(View.GONE);
		}
		else
		{
			getView().setVisibility(View.VISIBLE);
		
			if (order.address != null)
			{
				editInstallAddress.setText(order.address.Title);
			}
			else
			{
				editInstallAddress.setText(null);
			}
			
			if (order.city != null)
			{
				editInstallCity.setText(order.city.Title);
			}
			else
			{
				editInstallCity.setText(null);
			}
			
			if (order.area != null)
			{
				editInstallArea.setText(order.area.Title);
			}
			else
			{
				editInstallArea.setText(null);
			}
		}
		
		// This check is based on the field text rather than the order data. For example, an
		// address title of "" with null city and area passes the first check, but all three
		// lengths are 0, so the section is hidden.
		if (editInstallAddress.getText().length() == 0 && editInstallCity.getText().length() == 0 &&  editInstallArea.getText().length() == 0)
		{
			getView().setVisibility(View.GONE);
		}
		
	}
}
