/*
 * Shows one order field as a label and the name of the chosen plan item, read from the JSON object
 * under the field's key in the record's fields.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class PlanShowViewController extends ShowViewController {
	PlanShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData) {
		super(context, subformjsobj, listactData);
	}
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_formdata_text, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
		TextView textData	= (TextView) inputView.findViewById(R.id.text_data);
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		// A JSON object without PlanItemName blanks the text; a missing or non-object value
		// appends 无 instead.
		if (data != null && data instanceof JSONObject) {
			textData.setText(((JSONObject) data).getString("PlanItemName") == null ? "" : ((JSONObject) data).getString("PlanItemName"));
		} else {
			textData.append("无");
		}
		return inputView;
	}
}
