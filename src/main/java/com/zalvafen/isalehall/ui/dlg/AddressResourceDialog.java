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
	 * Given to the constructor, kept in the arguments (so a dialog the system recreates has them
	 * too), read back in onCreate and passed unchanged to loadResources.
	 */
	int areaID, siteID, addressID;

	public AddressResourceDialog(){
	}

	public AddressResourceDialog(int areaID, int siteID, int addressID){
		Bundle args = new Bundle();
		args.putIntArray("ids", new int[]{ areaID, siteID, addressID });
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int[] ids = getArguments().getIntArray("ids");
		areaID = ids[0];
		siteID = ids[1];
		addressID = ids[2];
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
		getFragmentManager().beginTransaction().remove(fragResources).commitAllowingStateLoss();
		fragResources = null;
	}
}
