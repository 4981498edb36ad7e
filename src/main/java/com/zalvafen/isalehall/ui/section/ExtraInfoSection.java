/*
 * Shows the contact's name, address and phone, plus the agent's name and ID card number. After
 * filling, the section is hidden when all five fields are empty and shown otherwise.
 */
package com.zalvafen.isalehall.ui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

public class ExtraInfoSection extends BaseSection {

	EditText editContactName;
	EditText editContactAddress;
	EditText editContactTel;
	EditText editAgent;
	EditText editAgentProfile;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sec_extra_info, null);
		editContactName = (EditText) view.findViewById(R.id.edit_contact_name);
		editContactAddress = (EditText) view.findViewById(R.id.edit_contact_address);
		editContactTel = (EditText) view.findViewById(R.id.edit_contact_tel);
		editAgent = (EditText) view.findViewById(R.id.edit_agent);
		editAgentProfile = (EditText) view.findViewById(R.id.edit_agent_profile);
		return view;
	}
	
	@Override
	public void refresh()
	{
    	OrderInfo order = getOrderInfo();

    	editContactName.setText(order.contactName);
        editContactAddress.setText(order.contactAddress);
    	editContactTel.setText(order.contactTel);
    	
    	// Without an agent both agent fields are cleared, so a previous order's agent cannot
    	// remain visible.
    	if (order.agent != null)
    	{
    		editAgent.setText(order.agent.Name);
    		editAgentProfile.setText(order.agent.IDCardNumber);
    	}
    	else
    	{
    		editAgent.setText(null);
    		editAgentProfile.setText(null);
    	}


		// Visibility depends on the filled-in text. For example, contactName "" with every other
		// value null gives five zero lengths, so the section is hidden; any single non-empty field
		// makes it visible.
		if (editContactName.getText().length() == 0 && editContactAddress.getText().length() == 0 && editContactTel.getText().length() == 0
				&& editAgent.getText().length() == 0 && editAgentProfile.getText().length() == 0 )
		{
			getView().setVisibility(View.GONE);
		}
		else
		{
			getView().setVisibility(View.VISIBLE);
		}
	}
}
