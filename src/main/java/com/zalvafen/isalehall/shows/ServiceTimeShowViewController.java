/*
 * Shows one order field as a label plus a service date and start time, read from the JSON object
 * under the field's key in the record's fields.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class ServiceTimeShowViewController extends ShowViewController {
	
	protected ServiceTimeShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData) {
		super(context, subformjsobj, listactData);
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_formdata_text, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
		TextView textData	= (TextView) inputView.findViewById(R.id.text_data);
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		if (data != null && data instanceof JSONObject) {
			// Both entries are appended joined by two tabs, so date D and time T give D, two tabs,
			// then T. A missing or non-object value appends 无 instead.
			textData.append(((JSONObject) data).getString("ContainerDate") + "\t\t" + ((JSONObject) data).getString("StartTime"));
		} else {
			textData.append("无");
		}
		return inputView;
	}
}
