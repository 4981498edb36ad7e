/*
 * Lets the seller set the order's deal price. refresh shows the total from
 * OrderInfo.computeTotalPrice both as the suggested price and as the input's hint. fillDealPrice
 * writes the typed amount to orderInfo.dealPrice, or the total when nothing usable is typed, and
 * then calls notifyOrderInfoChanged. fillDealPrice runs on an editor action, on every focus change
 * and from fillData.
 */
package com.zalvafen.isalehall.ui.form;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

import utility.Keyboard;

public class PriceFragment extends BaseFormFragment{

	TextView textSuggestPrice;
	EditText textDealPrice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.form_price, null);
		textSuggestPrice = (TextView)view.findViewById(R.id.text_suggest_price);
		textDealPrice = (EditText)view.findViewById(R.id.edit_deal_price);
		textDealPrice.setOnEditorActionListener(onDealPriceAction);
		textDealPrice.setOnFocusChangeListener(onDealPriceFocusChange);
		return view;
	}

	private TextView.OnEditorActionListener onDealPriceAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every editor action saves the price and closes the keyboard. Returning true marks
			// the action as handled.
			fillDealPrice();
			Keyboard.hideKeyboard(getActivity());
			return true;
		}
	};

	private View.OnFocusChangeListener onDealPriceFocusChange = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs both when the field gains focus and when it loses it.
			fillDealPrice();
		}
	};

	@Override
	public void refresh() {
		OrderInfo orderInfo = getOrderInfo();
		if (orderInfo != null) {
			float totalPrice = orderInfo.computeTotalPrice();
			textSuggestPrice.setText(String.format("¥%.2f", totalPrice));
			textDealPrice.setHint(textSuggestPrice.getText());
			// Only an empty field is filled, so a price the user has typed is not overwritten. A
			// dealPrice of 0 counts as unset and leaves the field empty with the hint showing.
			if (textDealPrice.getText().length() == 0) {
				if (orderInfo.dealPrice != 0) {
					textDealPrice.setText(String.format("%.2f", orderInfo.dealPrice));
				}
				else
					textDealPrice.setText(null);
			}
		}
	}

	void fillDealPrice() {
		// An empty field, or one holding no number (a lone "."), means the deal price is the
		// computed total. For example, a total of 199.00 gives dealPrice 199.00. A comma is read
		// as the decimal point, as refresh writes it in such locales.
		if (textDealPrice.getText().length() == 0) {
			getOrderInfo().dealPrice = getOrderInfo().computeTotalPrice();
		}
		else {
			try {
				getOrderInfo().dealPrice = Float.parseFloat(textDealPrice.getText().toString().replace(',', '.'));
			} catch (NumberFormatException ex) {
				getOrderInfo().dealPrice = getOrderInfo().computeTotalPrice();
			}
		}
		notifyOrderInfoChanged();
	}

	@Override
	public void fillData() {
		fillDealPrice();
	}
}
