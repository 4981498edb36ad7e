/*
 * A filter picker: a keyword box plus, for each condition section fetched from the server, a grid
 * of options of which at most one can be chosen. Each time it resumes it refetches the sections
 * for the current company and marks the option whose ID is stored under that section's `Param`.
 * Taps edit `selectedParams`, a working copy taken from `confirmedParams` whenever the view is
 * built. Confirm hands the keywords and the copy to the listener and keeps the copy as the
 * confirmed state. Closing without confirm leaves the earlier state in place for the next opening.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Condition;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

import utility.Metrics;

public class ProductFilterDialog extends BaseDialog {
	/**
	 * Keywords arrive as null when the box is empty, and params arrive as null when no option is
	 * selected.
	 */
	public static interface OnConfirmListener {
		public void onFilterConfirmed(String keywords, Map<String, Integer> params);
	}

	/**
	 * Maps a section's `Param` to the chosen option's ID; holds at most one entry per section.
	 */
	Map<String, Integer> selectedParams;
	/** The choices of the last confirm: each opening works on a copy, so cancelled taps don't stick. */
	Map<String, Integer> confirmedParams;
	OnConfirmListener listener;
	ViewGroup groupContent;
	EditText editSearch;
	View progressLoading;
	
	String editedKeywords;
	
	/**
	 * A null map becomes an empty one, so the click handlers can put and remove without checks.
	 */
	public ProductFilterDialog() {
		this(null, null, null);
	}

	/**
	 * The caller's map is kept by reference here. Taps never touch it, because `onCreateView`
	 * edits a copy.
	 */
	public ProductFilterDialog(String keywords, Map<String, Integer> params, OnConfirmListener listener) {
		editedKeywords = keywords;
		selectedParams = params;
		if(selectedParams == null) {
			selectedParams = new HashMap<String, Integer>();
		}
		confirmedParams = selectedParams;
		this.listener = listener;
	}
	
	View.OnClickListener onBtnConfrimClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no listener, confirm only closes the dialog, and neither the keywords nor the
			// selections are kept.
			if(listener != null) {
				editedKeywords = editSearch.getText().toString();
				// Empty keywords and an empty selection are both reported as null, meaning "no
				// filter". The dialog keeps its own map for the next time it opens.
				if(editedKeywords.length() == 0) {
					editedKeywords = null;
				}
				listener.onFilterConfirmed(editedKeywords, selectedParams.size() == 0 ? null : selectedParams);
				// The map just sent to the listener becomes the confirmed state. The next view
				// build copies it again, so later taps do not change what the listener received.
				confirmedParams = selectedParams;
			}
			dismiss();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_product_filter, null);
		view.findViewById(R.id.btn_confirm).setOnClickListener(onBtnConfrimClick);
		groupContent = (ViewGroup) view.findViewById(R.id.group_content);
		progressLoading = view.findViewById(R.id.progress_loading);
		editSearch = (EditText) view.findViewById(R.id.edit_search);
		editSearch.setText(editedKeywords);
		// A fresh copy is taken on every view build, so taps from a cancelled opening are dropped.
		selectedParams = new HashMap<String, Integer>(confirmedParams);
		return view;
	}
	
	void reload() {
		// The old sections are removed before refetching, so each resume does not stack a second
		// set.
		groupContent.removeAllViews();
		progressLoading.setVisibility(View.VISIBLE);
		Condition.list(Account.getCurrentAccount().CompanyID, new ResultCallback<List<Condition.Section>>() {
			
			@Override
			public void onResult(Boolean succeed, String message, List<Condition.Section> data) {
				// On failure the spinner goes away and the content stays empty, with no message.
				progressLoading.setVisibility(View.GONE);
				if(succeed) {
					loadData(data);
				}
			}
		});
	}
	
	void loadData(List<Condition.Section> sections) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		int itemWidth = Metrics.dpToPixel(getActivity(), 90);
		int itemHeight = Metrics.dpToPixel(getActivity(), 50);
		int itemGap = Metrics.dpToPixel(getActivity(), 5);
		
		for(final Condition.Section sec : sections) {
			View viewSec = li.inflate(R.layout.view_option_group, null);
			TextView textSecTitle = (TextView) viewSec.findViewById(R.id.text_title);
			textSecTitle.setText(sec.Title);
			final GridLayout groupSecItems = (GridLayout) viewSec.findViewById(R.id.group_items);
			Integer selectedVal;
			if(selectedParams == null) {
				selectedVal = null;
			}
			else {
				selectedVal = selectedParams.get(sec.Param);
			}
			for(final Condition.Item item : sec.Items) {
				View viewItm = li.inflate(R.layout.view_option_checkmark, null);
				TextView textItemTitle = (TextView) viewItm.findViewById(R.id.text_title);
				textItemTitle.setText(item.Name);
				// For example, if the map holds 3 under this section's `Param`, only the option
				// whose ID is 3 starts selected.
				if(selectedVal != null && selectedVal.intValue() == item.ID) {
					viewItm.setSelected(true);
				}
				viewItm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// single choice per section; clicking the selected option clears it
						if(!v.isSelected()) {
							// Selecting an option clears every other option in the same grid and
							// replaces the section's stored value.
							for(int i = 0; i < groupSecItems.getChildCount(); i++) {
								View opt = groupSecItems.getChildAt(i);
								opt.setSelected(opt == v);
							}
							selectedParams.put(sec.Param, item.ID);
						}
						else {
							v.setSelected(false);
							// Removing the key, rather than storing a blank value, lets an
							// all-cleared selection reach the listener as null.
							selectedParams.remove(sec.Param);
						}
					}
				});
	        	// Each option is a fixed 90×50 dp cell with a 5 dp margin on every side.
	        	GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
	        	lp.width = itemWidth;
	        	lp.height = itemHeight;
	        	lp.bottomMargin = itemGap;
	        	lp.topMargin = itemGap;
	        	lp.rightMargin = itemGap;
	        	lp.leftMargin = itemGap;
	        	groupSecItems.addView(viewItm, lp);
			}
	        groupContent.addView(viewSec, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		// The sections are refetched on every resume, while the selections survive because
		// `reload` leaves `selectedParams` alone.
		reload();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
