/*
 * Treats each child of group_tabs as a tab. Tapping a tab marks it selected, clears the others and
 * reports that tab's view id to the Listener. setListener reports the first tab's id at once, so
 * it has to be called after the view exists. The first tab starts out selected.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.isalehall.R;

public class LiteTabbarFragment extends Fragment {
	
	public interface Listener {
		public abstract void onTabSelected(int tabId);
	}
	
	/**
	 * Single receiver; onTabClicked calls it without a null check, so it must be set before any
	 * tap.
	 */
	Listener _listener;
	View messageBadget;
	
	public void setListener(Listener lis) {
		_listener = lis;
		// Reports child 0, matching the tab that onCreateView marks as selected.
		lis.onTabSelected(((ViewGroup)getView().findViewById(R.id.group_tabs)).getChildAt(0).getId());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lite_tabbar, null);
		messageBadget = view.findViewById(R.id.badget_message);
		ViewGroup tabs = (ViewGroup)view.findViewById(R.id.group_tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// A final copy of i is needed for capture by the click listener.
			final int index = i;
			tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(index);
				}
			});
			if (i == 0)
				tabs.getChildAt(i).setSelected(true);
		}
		return view;
	}
	
	void onTabClicked(int index) {
		ViewGroup view = (ViewGroup)this.getView().findViewById(R.id.group_tabs);
		for (int i = 0; i < view.getChildCount(); i++) {
			view.getChildAt(i).setSelected(i == index);
		}
		// Reports the tab's view id, not its index.
		_listener.onTabSelected(view.getChildAt(index).getId());
	}
	
	public void setMessageBadget(boolean show) {
		this.messageBadget.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
