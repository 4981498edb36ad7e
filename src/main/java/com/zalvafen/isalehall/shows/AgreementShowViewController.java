/*
 * Builds a read-only row for one order field from the order_show_agreement layout: the field's
 * label with a full-width colon, and the agreement name stored in the record's fields object under
 * the field's key.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;

public class AgreementShowViewController extends ShowViewController {
	protected AgreementShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData) {
		super(context, subformjsobj, listactData);
	}
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_agreement, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
		TextView textData	= (TextView) inputView.findViewById(R.id.text_data);
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		// append adds to whatever text the inflated layout already holds. An object lacking
		// AgreementName adds nothing, and any other value adds 无.
		if (data != null && data instanceof JSONObject) {
			textData.append(((JSONObject) data).getString("AgreementName") == null ? "" : ((JSONObject) data).getString("AgreementName"));
		} else {
			textData.append("无");
		}
		return inputView;
	}
}
