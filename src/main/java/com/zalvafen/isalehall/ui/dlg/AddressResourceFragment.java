/*
 * Shows the telecom resources found at an address, split into a Tel row and a Wan row. A host sets
 * the site name and calls loadResources, which clears both rows, shows their spinners and requests
 * the list from Address.listResources. Only the reply to the latest request hides the spinners and
 * adds one chip per resource to each row that resource belongs to.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Address;

import java.util.List;

import network.ResultCallback;

import utility.Metrics;

public class AddressResourceFragment extends Fragment {

	View progressResTel, progressResWan;
	View groupSiteName;
	TextView textSiteName;
	LinearLayout groupResTel, groupResWan;
	/**
	 * Counts the loads, so only the reply to the last one fills the rows.
	 */
	int loads;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.dlg_address_frag_resources, null);
		textSiteName = (TextView)view.findViewById(R.id.text_site_name);
		progressResTel = view.findViewById(R.id.progress_resources_tel);
		progressResWan = view.findViewById(R.id.progress_resources_wan);
		groupResTel = (LinearLayout)view.findViewById(R.id.group_resources_tel);
		groupResWan = (LinearLayout)view.findViewById(R.id.group_resources_wan);
		groupSiteName = view.findViewById(R.id.group_site_name);
		return view;
    }

	/**
	 * 默认小区名称是不可见的。在setSiteName方法被调用时才会显示出来
	 * @param siteName 小区名称。该名称应该由选定的地址信息中得到
	 */
	public void setSiteName(String siteName){
		// AddressListDialog calls this on each address choice; AddressResourceDialog does not call
		// it.
		groupSiteName.setVisibility(View.VISIBLE);
		textSiteName.setText(siteName);
	}
	void loadResources(int areaID, int siteID, int addressID){
		groupResTel.removeAllViews();
		groupResWan.removeAllViews();
		progressResTel.setVisibility(View.VISIBLE);
		progressResWan.setVisibility(View.VISIBLE);
		// The request number is captured so the reply can compare it with loads. After two quick
		// picks numbered 1 and 2, the reply to request 1 is ignored whenever it arrives.
		final int load = ++loads;
		Address.listResources(areaID, siteID, addressID, new ResultCallback<List<Address.TelecomResource>>(){
			@Override
            public void onResult(Boolean succeed, String message, List<Address.TelecomResource> data) {
				// The reply for an address picked before the last one is dropped.
				if(load != loads)
					return;
				progressResTel.setVisibility(View.GONE);
				progressResWan.setVisibility(View.GONE);
				// When data is null, whether from a failure or otherwise, the spinners are still
				// hidden and both rows stay empty.
				if(data != null){
					for(Address.TelecomResource item : data){
						// The two flags are checked separately, so one resource can appear in both
						// rows or in neither.
						if(item.isTel){
							makeResourceItemView(item, groupResTel);
						}
						if(item.isWan){
							makeResourceItemView(item, groupResWan);
						}
					}
				}
            }
		});
	}
	void makeResourceItemView(Address.TelecomResource item, LinearLayout group){

		int dp5 = Metrics.dpToPixel(getActivity(), 5f);
		TextView view = new TextView(getActivity());
		view.setPadding(dp5, dp5, dp5, dp5);
		view.setBackgroundResource(R.drawable.group_roundrect_white);
		view.setText(item.Name);
		view.setTextColor(getResources().getColorStateList(R.color.option_text_color));
		// The activated state selects the text colour from the option_text_color state list, so
		// available and unavailable resources are shown differently.
		view.setActivated(item.available);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.rightMargin = dp5;
		lp.leftMargin = dp5;
		lp.bottomMargin = dp5;
		lp.topMargin = dp5;
		group.addView(view, lp);
	}
}
