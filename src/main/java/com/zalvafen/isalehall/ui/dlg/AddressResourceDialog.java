package com.zalvafen.isalehall.ui.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvafen.isalehall.R;

/**
 * Shows only the resource panel for one fixed address, without any search UI.
 */
public class AddressResourceDialog extends BaseDialog {

	FrameLayout groupResources;
	AddressResourceFragment fragResources;
	/**
	 * Set in the constructor and passed unchanged to loadResources.
	 */
	int areaID, siteID, addressID;

	public AddressResourceDialog(int areaID, int siteID, int addressID){
		this.areaID = areaID;
		this.siteID = siteID;
		this.addressID = addressID;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.dlg_address_resources, null);
		return view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The fragment comes from the inflated layout, so it can only be found after onCreateView.
		// Loading starts as soon as it is found.
		fragResources = (AddressResourceFragment)getFragmentManager().findFragmentById(R.id.frag_resources);
		fragResources.loadResources(areaID, siteID, addressID);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the layout-declared fragment, as AddressListDialog does, so that either dialog
		// can be opened again.
		getFragmentManager().beginTransaction().remove(fragResources).commit();
		fragResources = null;
	}
}
