/*
 * Plain text input whose label and hint come from the form data; setData fills it from the
 * "AgreementName" entry of a JSONObject, and getData returns whatever text is in the field.
 */
package com.zalvafen.isalehall.inputs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;

public class AgreementInputViewController extends InputViewController {

	EditText editText;
	ActionFormData data;
	
	public AgreementInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
		View inputView = inflater.inflate(R.layout.action_input_text, null);
		TextView textLabel = (TextView)inputView.findViewById(R.id.text_label);
		editText = (EditText)inputView.findViewById(R.id.edit_text);
		textLabel.setText(inputData.label);
		editText.setHint(inputData.placeholder);
		// Keeps the form data this view was built from.
		data = inputData;
		return inputView;
	}

	@Override
	public Object getData() {
		String val = editText.getText().toString();
		return val == null ? "" : val;
	}

	@Override
	public void setData(Object data) {
		// Null or non-JSONObject data leaves the current text in place.
		if(data == null || !(data instanceof JSONObject))return;
		JSONObject jsobj = (JSONObject)data;
		try{
			// A missing key gives null, which the EditText shows as empty, and any exception here
			// is ignored so the field keeps its old text.
			editText.setText(jsobj.getString("AgreementName"));
		}catch(Exception e){
			
		}
	}
}
