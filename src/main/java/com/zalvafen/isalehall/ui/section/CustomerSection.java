/*
 * Shows the customer's name, address, ID number, and the front and back ID card photos. The whole
 * section is hidden when there is no order or customer, or when the order type is SoloCellphone.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Server;

import utility.ImageAsyncLoader;

public class CustomerSection extends BaseSection {

	EditText textCustomerName;
	EditText textCustomerAddress;
	EditText textIDNum;
	ImageAsyncLoader imageCardFront;
	ImageAsyncLoader imageCardBack;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_customer_info, null);

		textCustomerName = (EditText) view
				.findViewById(R.id.edit_customer_name);
		textCustomerAddress = (EditText) view
				.findViewById(R.id.edit_customer_address);
		textIDNum = (EditText) view.findViewById(R.id.edit_customer_idnum);
		imageCardFront = (ImageAsyncLoader) view.findViewById(R.id.image_card_front);
		imageCardBack = (ImageAsyncLoader) view.findViewById(R.id.image_card_back);



		return view;
	}
	
	@Override
	public void refresh()
	{
		OrderInfo orderInfo = getOrderInfo();
		
		// The null check on orderInfo matters because setOrderInfo stores whatever it is given,
		// including null.
		if (orderInfo != null && orderInfo.customer != null && orderInfo.type != OrderInfo.Type.SoloCellphone)
		{
			getView().setVisibility(View.VISIBLE);
			
			textCustomerName.setText(orderInfo.customer.Name);
			textCustomerAddress.setText(orderInfo.customer.Address);
			textIDNum.setText(orderInfo.customer.IDCardNumber);
			// Photo fields are joined onto Server.ServerAddress by plain string concatenation,
			// with no separator added, so they are treated as paths relative to that address.
			imageCardFront.loadUrl(Server.ServerAddress + orderInfo.customer.IDCardPhotoFrontUrl);
			imageCardBack.loadUrl(Server.ServerAddress + orderInfo.customer.IDCardPhotoBackUrl);
		}
		else
		{
			// Hiding the section leaves any text and images from a previous order in place inside
			// the hidden views.
			getView().setVisibility(View.GONE);	
		}
		
	}
}
