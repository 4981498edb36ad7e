/*
 * Base for order display sections. setOrderInfo stores the order and immediately calls refresh(),
 * which subclasses override to fill their views.
 */
package com.zalvafen.isalehall.ui.section;

import android.app.Fragment;
import android.widget.EditText;

import com.zalvafen.isalehall.net.OrderInfo;

public class BaseSection extends Fragment {

	private OrderInfo orderInfo = new OrderInfo();


	public void setOrderInfo(OrderInfo info) {
		orderInfo = info;
		// Subclasses use getView() inside refresh(), so setOrderInfo must be called only after the
		// view has been created.
		refresh();
	}

	public OrderInfo getOrderInfo() {
		return orderInfo;
	}
	
	public void refresh()
	{
		
	}
	

	EditText findEditText(int id)
	{
		return (EditText) getView().findViewById(id);
	}
}
