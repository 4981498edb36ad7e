/*
 * Text field whose hint and label come from the form data and whose input can be masked.
 * checkDataError can also require its value to equal that of another text field found by key in
 * the same group.
 */
package com.zalvafen.isalehall.inputs;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;

public class TextInputViewController extends InputViewController 
{
	EditText editText;
	/**
	 * Kept from onCreateView for checkDataError, which needs the placeholder, label and raw
	 * options.
	 */
	ActionFormData data;
	
	public TextInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) 
	{
		View inputView = inflater.inflate(R.layout.action_input_text, null);
		
		TextView textLabel = (TextView)inputView.findViewById(R.id.text_label);
		editText = (EditText)inputView.findViewById(R.id.edit_text);
		
		textLabel.setText(inputData.label);
		editText.setHint(inputData.placeholder);
		
		data = inputData;
		
		// Masks input when the raw secure flag is true; a missing flag reads as false.
		if ( inputData.raw.getBooleanValue("secure") )
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		return inputView;
	}

	@Override
	public Object getData() 
	{
		String val = editText.getText().toString();
		
		if ( val == null )
			val = "";
		
		return val;
	}

	@Override
	public void setData(Object data) 
	{
		editText.setText( data == null ? "" : data.toString() );	
	}
	
	@Override
	public String checkDataError(InputGroupController group) 
	{
		// Whitespace-only input counts as empty, and the placeholder doubles as the error message.
		if ( getInputData().required && editText.getText().toString().trim().length() == 0 )
			return data.placeholder;
		
		// matchesValue names another field's key; the two untrimmed values must be exactly equal.
		String matchesValue = data.raw.getString("matchesValue");
	
		if ( matchesValue != null )
		{
			InputViewController c = group.findControllerWithKey(matchesValue);
			
			if ( c != null && c instanceof TextInputViewController )
			{
				TextInputViewController anotherTextInput = (TextInputViewController)c;
				if ( anotherTextInput.getData().equals(getData()) == false )
					return data.label + " 的值与 " + anotherTextInput.getInputData().label + " 不匹配"; 
			}
			else
			{
				// A key that finds no controller, or one that is not a text input, is reported as
				// a form error.
				return "表单错误：要求比对的控件不是文本框";
			}
		}
		
		return null;
	}

}
