/*
 * Single-choice field: its label opens a list dialog built from the raw items array, and the
 * chosen string replaces the label text. The label text is the field's value, so getData, setData
 * and an initial raw value all go through the same text.
 */
package com.zalvafen.isalehall.inputs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;

@SuppressLint("InflateParams")
public class SingleChoiceInputViewController extends InputViewController 
{
	TextView textContent;
	
	protected SingleChoiceInputViewController(Context context, ActionFormData inputData) 
	{
		super(context, inputData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) 
	{
		View inputView = inflater.inflate(R.layout.action_input_single_choice, null);
		textContent = (TextView)inputView.findViewById(R.id.text_content);
		TextView textLabel = (TextView)inputView.findViewById(R.id.text_label);
		textLabel.setText(getInputData().label);
		
		// An optional raw value becomes the initial selection.
		Object defaultValue = inputData.raw.get("value");
		if ( defaultValue != null )
			textContent.setText(defaultValue.toString());
		
		textContent.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				onContentTextClicked();
			}
		});
		
		return inputView;
	}
	
	/**
	 * Items are read on each click; if the array is missing or unreadable the exception is
	 * swallowed and no dialog appears.
	 */
	private void onContentTextClicked()
	{
		try {
			JSONArray jsarr = getInputData().raw.getJSONArray("items");

			final String[] items = new String[jsarr.size()];
			
			for ( int i = 0; i < items.length; ++i )
			{
				items[i] = jsarr.getString(i);
			}
			
			new AlertDialog.Builder(getContext())
				.setTitle(getInputData().label)
				.setItems(items, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// which is the tapped row's index into items.
						onItemChecked(items[which]);
					}
				})
				.setNegativeButton("取消", null)
				.show();
		} catch (Exception e) {
			;
		}			
	}

	private void onItemChecked(String val)
	{
		textContent.setText(val);		
	}

	@Override
	public Object getData() 
	{
		// Returns an empty string if nothing was chosen and no initial value was set.
		return textContent.getText().toString();
	}

	@Override
	public void setData(Object data) 
	{
		if ( data != null )
			textContent.setText(data.toString());
	}

}
