/*
 * Shows a field holding a list of lines as a label, with all of their account numbers in one text
 * view, taken from the JSON array under the field's key in the record's fields.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class MembersShowViewController extends ShowViewController {

	MembersShowViewController(Context context, JSONObject subformjsobj,
			JSONObject showData) {
		super(context, subformjsobj, showData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater,
			JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_formdata_text, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
		TextView textData	= (TextView) inputView.findViewById(R.id.text_data);
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		// Entries with a null or empty AccountNumber are skipped, and each kept number is followed
		// by two tabs, so numbers A, empty, B give A, tab, tab, B, tab, tab. An empty array leaves
		// the text blank, while a missing or non-array value shows 无.
		if (data != null && data instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) data).size(); i++) {
				String lineNumber = ((JSONArray) data).getJSONObject(i).getString("AccountNumber");
				if (lineNumber == null || lineNumber.length() == 0)
					continue;
				textData.append(lineNumber + "\t\t");
			}
		} else {
			textData.append("无");
		}
		return inputView;
	}
}
