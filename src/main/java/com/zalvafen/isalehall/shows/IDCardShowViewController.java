/*
 * Shows an identity-card field: the label, the holder's name, identity number and address as text,
 * and the front and back card photos loaded asynchronously. The value is the JSON object under the
 * field's key in the record's fields. Its three text entries are appended to the layout's text
 * views, and each photo path is joined to the server address before loading.
 */
package com.zalvafen.isalehall.shows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Server;

import utility.ImageAsyncLoader;

public class IDCardShowViewController extends ShowViewController {
	
	protected IDCardShowViewController(Context context, JSONObject subformjsobj, JSONObject listactData) {
		super(context, subformjsobj, listactData);
	}
	
	@Override
	protected View onCreateView(LayoutInflater inflater, JSONObject subformjsobj, JSONObject listactData) {
		View inputView 		= inflater.inflate(R.layout.order_show_idcard, null);
		TextView textLabel 	= (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(subformjsobj.getString("label")+"：");
		text_Name 			= (TextView) inputView.findViewById(R.id.text_Name);
		text_Identity 		= (TextView) inputView.findViewById(R.id.text_Identity);
		text_Address 		= (TextView) inputView.findViewById(R.id.text_Address);
		image_card_front 	= (ImageAsyncLoader) inputView.findViewById(R.id.image_card_front);
		image_card_back 	= (ImageAsyncLoader) inputView.findViewById(R.id.image_card_back);
		
		Object data = listactData.getJSONObject("fields").get(subformjsobj.getString("key"));
		// With a missing or non-object value nothing is appended and no photo load starts, so the
		// views keep what the layout gives them; no 无 placeholder is shown here.
		if (data != null && data instanceof JSONObject) {
			text_Name.append(((JSONObject) data).getString("CustomerName") == null ? "" : ((JSONObject) data).getString("CustomerName"));
			text_Identity.append(((JSONObject) data).getString("CustomerIdentity") == null ? "" : ((JSONObject) data).getString("CustomerIdentity"));
			text_Address.append(((JSONObject) data).getString("CustomerAddress") == null ? "" : ((JSONObject) data).getString("CustomerAddress"));

			image_card_front.loadUrl(Server.ServerAddress + ((JSONObject) data).getString("CustomerPhotoFront"));
			image_card_back.loadUrl(Server.ServerAddress + ((JSONObject) data).getString("CustomerPhotoBack"));
		}
		
		return inputView;
	}
	
	/**
	 * These are kept as fields and set by each onCreateView call, so they point at the views of
	 * the most recently inflated layout.
	 */
	TextView 			text_Name;
	TextView 			text_Identity;
	TextView 			text_Address;
	ImageAsyncLoader 	image_card_front;
	ImageAsyncLoader 	image_card_back;
}
