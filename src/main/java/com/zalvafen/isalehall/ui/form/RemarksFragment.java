/*
 * Lets the user edit the order's remarks and offers server-supplied tag buttons that add preset
 * text to them. The TextWatcher copies every change in the field back into getOrderInfo().remarks.
 * refresh() loads the stored remarks into the field, shows the tag area with its progress
 * indicator, clears old buttons and starts the tag request. The callback hides the progress
 * indicator and then either builds one button per tag or hides the whole tag area.
 */
package com.zalvafen.isalehall.ui.form;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Tag;

import java.util.List;

import network.ResultCallback;

import utility.Metrics;

public class RemarksFragment extends BaseFormFragment {

	EditText editRemarks;
	TextWatcher onEditRemarksChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// This runs after each change: typing, the setText in refresh(), and every append from
			// a tag button. The order therefore always holds exactly the field's current text.
			getOrderInfo().remarks = editRemarks.getText().toString();
		}
	};

	View frameGroupTags;
	ViewGroup groupTags;
	View progressLoading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.form_remarks, null);

		editRemarks = (EditText) view.findViewById(R.id.edit_remarks);
		frameGroupTags = view.findViewById(R.id.frame_group_tags);
		groupTags = (ViewGroup) view.findViewById(R.id.group_tags);
		progressLoading = view.findViewById(R.id.progress_loading);
		
		editRemarks.addTextChangedListener(onEditRemarksChanged);
		
		return view;
	}
	
	@Override
	public void refresh()
	{
		// setText fires the watcher, which writes the same string straight back into the order.
		editRemarks.setText(getOrderInfo().remarks);
		frameGroupTags.setVisibility(View.VISIBLE);
		progressLoading.setVisibility(View.VISIBLE);
		// Buttons from an earlier load are removed here, so old tags do not stay on screen while
		// the new request is running.
		groupTags.removeAllViews();
		obtainTags();
	}
	
	// Loads the tags for the order type and company, and shows each as a button that appends its content to the remarks
	private void obtainTags() {
		
		// The order type's code and the current account's company ID together decide which tags
		// come back.
		Tag.list(OrderInfo.getCodeOfType(getOrderInfo().type), Account.getCurrentAccount().CompanyID, new ResultCallback<List<Tag>>() {
			@Override
			public void onResult(Boolean succeed, String errmsg, final List<Tag> data) {
				// The spinner is hidden whatever the result, before any branch runs.
				progressLoading.setVisibility(View.GONE);

				if (succeed)
				{
					if (data.size() > 0)
					{
						// Every refresh asks again; the latest answer replaces the buttons.
						groupTags.removeAllViews();

						// Sizes are given in dp and converted to pixels: 5dp of spacing around
						// each button, 20dp of side padding and a 50dp button height.
						int margin = Metrics.dpToPixel(getActivity(), 5);
						int padding = Metrics.dpToPixel(getActivity(), 20);
						int height = Metrics.dpToPixel(getActivity(), 50);
						
						for(final Tag tag : data)
						{
							
							TextView textTag;
							
							textTag = new TextView(getActivity());
							textTag.setGravity(Gravity.CENTER);
							textTag.setText(tag.Title);
							textTag.setBackgroundResource(R.drawable.button_roundrect_green);
							textTag.setTextColor(Color.WHITE);
							textTag.setPadding(padding, 0, padding, 0);
							textTag.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Spaces on both sides keep the tag text apart from
									// neighbouring words. Each tap appends again, so tapping twice
									// adds the content twice.
									editRemarks.append(" " + tag.Content + " ");
								}
							});
							
							
							
							// The wrapper frame's padding creates the gap between buttons, because
							// the button itself fills the frame's content area.
							FrameLayout frame = new FrameLayout(getActivity());
							frame.addView(textTag, ViewGroup.LayoutParams.WRAP_CONTENT, height);
							frame.setPadding(margin, margin, margin, margin);
							
							groupTags.addView(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						}
					}
					else
					{

						// An empty tag list hides the tag area completely, not just the spinner.
						frameGroupTags.setVisibility(View.GONE);
					}
				}
				else
				{
					try {
						
						// A failed request hides the tag area in the same way as an empty list.
						frameGroupTags.setVisibility(View.GONE);
					} catch (Exception e) {

					}
					
				}
			}
		});
		
	}
	
}
