/*
 * Displays the order's remarks in one text view. The section is hidden when the remarks are null
 * or empty.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;

public class RemarksSection extends BaseSection {

	TextView textContent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_remarks, null);
		textContent = (TextView) view.findViewById(R.id.text_content);

		return view;
	}
	
	@Override
	public void refresh()
	{
		String remarks = getOrderInfo().remarks;
		textContent.setText(remarks);
		// The text is set before the visibility check, so a hidden section also holds the cleared
		// value.
		getView().setVisibility(remarks == null || remarks.length() == 0 ? View.GONE: View.VISIBLE);
	}
	
}
