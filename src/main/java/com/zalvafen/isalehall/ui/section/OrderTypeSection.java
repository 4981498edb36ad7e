/*
 * Header section showing the order serial number, type name, deal price, and a section name read
 * from the raw JSON. A button opens DocumentViewerActivity with the order's receipts. The button
 * is visible only when there is a non-empty receipt path or a non-empty receipts list.
 */
package com.zalvafen.isalehall.ui.section;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.ui.DocumentViewerActivity;

public class OrderTypeSection extends BaseSection {

	TextView textSectionName;
	TextView textOrderType;
	TextView textOrderSN;
	TextView textDealPrice;
	View btnShowReceipt;
	
	/**
	 * Passes the order's receipts (or its one receipt path) as the viewer's ReceiptSet "data" extra.
	 */
	View.OnClickListener onBtnShowReceiptClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent itnt = new Intent(getActivity(), DocumentViewerActivity.class);
			OrderInfo.ReceiptSet receiptSet = new OrderInfo.ReceiptSet();
			receiptSet.OrderID = getOrderInfo().ID;
			// When receipts is non-null this is the order's own list. The fallback entry added
			// below is then stored in the order, and later clicks find the list non-empty and
			// reuse that entry.
			receiptSet.Files = getOrderInfo().receipts != null ? getOrderInfo().receipts : new java.util.ArrayList<OrderInfo.Receipt>();
			// With no receipt list entries, the single receiptPath is wrapped in one Receipt, so
			// the viewer always gets at least one file.
			if (receiptSet.Files.isEmpty()) {
				OrderInfo.Receipt receipt = new OrderInfo.Receipt();
				receipt.Path = getOrderInfo().receiptPath;
				receiptSet.Files.add(receipt);
			}
			// putExtra only accepts Serializable or Parcelable objects, which is how ReceiptSet is
			// passed to the viewer here.
			itnt.putExtra("data", receiptSet);
			startActivity(itnt);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_order_type, null);
		textOrderSN = (TextView) view.findViewById(R.id.text_order_sn);
		textDealPrice = (TextView) view.findViewById(R.id.text_deal_price);
		textOrderType = (TextView) view.findViewById(R.id.text_order_type);
		textSectionName = (TextView) view.findViewById(R.id.text_order_section);
		
		btnShowReceipt = view.findViewById(R.id.btn_show_receipt);
		btnShowReceipt.setOnClickListener(onBtnShowReceiptClick);
		return view;
	}
	
	@Override
	public void refresh()
	{
		OrderInfo order = getOrderInfo();
		
		String receiptPath = order.receiptPath;
		// && binds tighter than ||, so this reads as: the path is non-empty, or the list is
		// non-empty.
		if (receiptPath != null && receiptPath.length() > 0 || order.receipts != null && order.receipts.size() > 0)
		{
			btnShowReceipt.setVisibility(View.VISIBLE);
		}
		else
		{
			btnShowReceipt.setVisibility(View.GONE);
		}
		
		textOrderSN.setText(order.SN);
		textOrderType.setText(order.TypeName);
		// The price is shown with two decimals, for example 12.5 becomes "¥12.50".
		textDealPrice.setText(String.format("¥%.2f", order.dealPrice));
		try {
			// A null raw, a missing "Section" object or a missing "Name" key all throw, and the
			// catch below clears the label.
			textSectionName.setText(order.raw.getJSONObject("Section").getString("Name"));
		} catch (Exception e) {
			textSectionName.setText(null);
		}
	}
}
