/*
 * Shows one order field as a label and a one-line summary of the chosen billing option, built by
 * wrapping the JSON value found under the field's key in the record's fields in a BillingOption.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.BillingOption;

public class BillingOptionShowViewController extends ShowViewController {
	BillingOptionShowViewController(Context context, JSONObject subformjsobj, JSONObject showData) {
		super(context, subformjsobj, showData);
	}
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_formdata_text, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label") + "：");
		TextView textData	= (TextView) inputView.findViewById(R.id.text_data);
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		if (data != null && data instanceof JSONObject) {
			BillingOption billingOption = new BillingOption((JSONObject) data);
			// Name followed by the prepaid amount to two decimals, so an option named X priced 50
			// reads X (预存金额 ¥50.00).
			String text = String.format("%s (预存金额 ¥%.2f)", billingOption.Name, billingOption.Price);
			textData.setText(text);
		} else {
			// Missing or non-object values show 无.
			textData.setText("无");
		}
		return inputView;
	}
}
