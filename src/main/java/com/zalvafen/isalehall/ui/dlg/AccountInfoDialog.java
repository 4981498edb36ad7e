/*
 * Shows the signed-in account's details with buttons to change the password or log out.
 * onCreateView wires both buttons first, then fills the five text fields only when
 * Account.getCurrentAccount() returns an account; with none, the layout's own text shows. The
 * password button opens a ChangePasswordDialog through the same fragment manager. The logout
 * button ends the session, starts StartActivity and finishes the host activity.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.ui.StartActivity;

import java.text.SimpleDateFormat;

public class AccountInfoDialog extends BaseDialog{

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.dlg_account,null);
	    view.findViewById(R.id.btn_change_password).setOnClickListener(onChangePasswordClick);
	    view.findViewById(R.id.btn_logout).setOnClickListener(onLogoutClick);
	    Account acc = Account.getCurrentAccount();
	    if(acc != null){
	    	TextView textAccount = (TextView)view.findViewById(R.id.text_account);
	    	TextView textUsername = (TextView)view.findViewById(R.id.text_username);
	    	TextView textCellphone = (TextView)view.findViewById(R.id.text_cellphone);
	    	TextView textLastLoginIP = (TextView)view.findViewById(R.id.text_lastloginip);
	    	TextView textLastLoginTime = (TextView)view.findViewById(R.id.text_lastlogintime);
	    	textAccount.setText(acc.Account);
	    	textUsername.setText(acc.UserName);
	    	textCellphone.setText(acc.Phone);
	    	textLastLoginIP.setText(acc.LastLoginIP);
	    	// The pattern gives a four-digit year, a two-digit month and day, and a 24-hour clock,
	    	// formatted in the device's default time zone.
	    	textLastLoginTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(acc.LastLoginTime));
	    	
	    }
	    return view;
    }
	
	OnClickListener onChangePasswordClick = new OnClickListener(){
		@Override
        public void onClick(View v) {
			 new ChangePasswordDialog().show(getFragmentManager(), null);	        
        }
	};

	OnClickListener onLogoutClick = new OnClickListener(){
		@Override
        public void onClick(View v) {
	        Account.Logout();
	        Intent itnt = new Intent(getActivity(), StartActivity.class);
	        startActivity(itnt);
	        // Finishing the host activity after starting the next one removes it from the back
	        // stack, so Back from the start screen does not return to the account screens.
	        getActivity().finish();
        }
		
	};
}
