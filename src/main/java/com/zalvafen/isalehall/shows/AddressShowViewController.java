/*
 * Builds a read-only row for one order field: the field's label followed by a full-width colon,
 * and the address description found in the record's fields object under the field's key.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class AddressShowViewController extends ShowViewController {

	protected AddressShowViewController(Context context,
			JSONObject subformjsobj, JSONObject listactData) {
		super(context, subformjsobj, listactData);
	}
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_formdata_text, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
		TextView textData	= (TextView) inputView.findViewById(R.id.text_data);
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		// Only a JSON object counts as a value. An object without AddressDesc shows an empty line,
		// while a missing or non-object value shows 无.
		if (data != null && data instanceof JSONObject) {
			textData.setText(((JSONObject) data).getString("AddressDesc") == null ? "" : ((JSONObject) data).getString("AddressDesc"));
		} else {
			textData.append("无");
		}
		return inputView;
	}
	
}
