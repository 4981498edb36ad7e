/*
 * Holds the installation-address input of a form: the user either types an address title or picks
 * a city, area and address from an AddressListDialog. The three selection fields are shared by the
 * text watcher, the dialog callback, setData and getData. Typing changes only the Title of the
 * current address object, while a dialog pick replaces all three objects and reports them through
 * the listener's onAddressChanged. setData reads flat keys from a JSONObject, and getData returns
 * the selection as a JSONObject with nested "city", "area" and "address" entries.
 */
package com.zalvafen.isalehall.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.Address.Area;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;

public class AddressInputViewController extends InputViewController {

	TextView editAddressName;
	ViewGroup groupSelectedNumbers;
	TextView textLabel;
	
	/**
	 * Each edit writes only the Title into the current address, so IDs set by an earlier pick or
	 * by setData stay attached to the typed text; if the address is null, a blank Address is
	 * created first.
	 */
	private TextWatcher onAddressNameChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(selectedAddress == null)selectedAddress = new Address();
			selectedAddress.Title = s.toString();
		}
	};
		
	AddressListDialog.Listener onAddressSelected = new  AddressListDialog.Listener() {
		
		@Override
		public void onAddressSelected(Area city, Area area, Address address,
				String keywords) {
			// setText runs before the fields are replaced, so the watcher writes this title into
			// the previous address object, and then that object is swapped for the picked one,
			// whose Title already matches.
			editAddressName.setText(address.Title);
			AddressInputViewController.this.selectedCity = city;
			AddressInputViewController.this.selectedArea = area;
			AddressInputViewController.this.selectedAddress = address;
			getListener().onAddressChanged(AddressInputViewController.this, city, area, address);
		}
	};
	
	/**
	 * These start non-null so setData can write into them without null checks.
	 */
	Area selectedCity = new Area();
	Area selectedArea = new Area();
	Address selectedAddress = new Address();
	
	public AddressInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater,
			ActionFormData inputData) {
		View inputView = inflater.inflate(R.layout.action_input_installaddress, null);
		
		editAddressName = (EditText)inputView.findViewById(R.id.edit_install_address);
		editAddressName.addTextChangedListener(onAddressNameChanged);
		textLabel = (TextView)inputView.findViewById(R.id.text_label);
		textLabel.setText(inputData.label);
		inputView.findViewById(R.id.btn_select_address).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A new dialog is shown on each click, and its result comes back through
				// onAddressSelected.
				AddressListDialog dlg = new AddressListDialog(onAddressSelected);
				dlg.show(getFragmentManager(), null);
			}

		});
		return inputView;
	}

	@Override
	public void setData(Object data) {
		// Anything other than a JSONObject leaves the current selection and text unchanged.
		if(data == null || !(data instanceof JSONObject)){
			return;
		}
		JSONObject jsdata = (JSONObject)data;
		// fastjson's getIntValue gives 0 for a missing key and getString gives null, so missing
		// fields become 0 or null.
		selectedAddress.ID = jsdata.getIntValue("AddressID");
		selectedAddress.Title = jsdata.getString("AddressDesc");
		selectedCity.ID = jsdata.getIntValue("AreaCode");

		selectedAddress.SiteID = jsdata.getIntValue("SiteID");
		selectedAddress.SiteName = jsdata.getString("SiteName");
		selectedArea.ID = jsdata.getIntValue("SubAreaID");
		// setText fires the watcher, which writes the shown text back into Title, so a null
		// AddressDesc ends up as an empty Title.
		editAddressName.setText(selectedAddress.Title == null ? "" : selectedAddress.Title);
	}

	@Override
	public Object getData() {
		// Any selection that is null is left out of the result rather than written as null.
		JSONObject jsobj = new JSONObject();
		if(selectedCity != null){
			jsobj.put("city", selectedCity.toJSON());
		}
		if(selectedArea != null){
			jsobj.put("area", selectedArea.toJSON());
		}
		if(selectedAddress != null){
			jsobj.put("address", selectedAddress.toJSON());
		}
		return jsobj;
	}

	@Override
	public String checkDataError(InputGroupController group) {
		// A null or empty Title counts as missing, and only when the input is marked required.
		return (getInputData().required && (selectedAddress.Title == null || selectedAddress.Title.length() == 0) ? "请填写安装地址" : null);
	}

}
