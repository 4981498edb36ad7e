/*
 * Login screen that picks the pad or phone layout and fills in stored credentials on each resume.
 * On login it clears the cache directory and checks that both fields are filled. It then shows a
 * non-cancelable loading dialog while Account.Login runs. Success opens MainActivity for account
 * type 3 or LiteActivity otherwise, forwarding the launch extras; failure shows an alert with the
 * server message. Twelve taps on the background change the server address.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import filesystem.LocalStorage;

import network.ResultCallback;

import utility.Keyboard;

public class LoginActivity extends Activity {

	/**
	 * Background tap count, reset to 0 when it reaches 12.
	 */
	int numClick = 0;
	
	EditText editAccount;
	EditText editPassword;

	View.OnClickListener onRootClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Keyboard.hideKeyboard(LoginActivity.this);
			// twelve taps on the background switch the server address
			numClick += 1;
			if (numClick >= 12) {
				numClick = 0;
				Constants.changeServerAddress(LoginActivity.this);
				getResources().getString(R.string.values_name);
			}
		}
	};
	
	View.OnClickListener onLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The cache is deleted before the fields are checked, so even a tap with an empty
			// field clears it.
			LocalStorage.delete(getCacheDir().getAbsolutePath());
			
			if (editAccount.getText().length() == 0)
				editAccount.requestFocus();
			else if (editPassword.getText().length() == 0)
				editPassword.requestFocus();
			else {
				final LoadingDialog dlg = new LoadingDialog();
				// Not cancelable, so the user waits for the login result.
				dlg.setCancelable(false);
				dlg.show(getFragmentManager(), null);
				// The account name is trimmed and the password is sent as typed.
				Account.Login(editAccount.getText().toString().trim(),
							  editPassword.getText().toString(),
							  new ResultCallback<Account>() {
					@Override
					public void onResult(Boolean succeed, String message, Account data) {
						// The dialog is dismissed before the result is handled, on both success
						// and failure.
						dlg.dismiss();
						onLoginResult(succeed, message, data);
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		// Both layouts must provide group_root, edit_account, edit_password and btn_login, because
		// the lookups below run for either one.
		if (getResources().getBoolean(R.bool.use_pad_ui))
			setContentView(R.layout.act_login);
		else
			setContentView(R.layout.act_lite_login);
		findViewById(R.id.group_root).setOnClickListener(onRootClick);
		editAccount = (EditText)findViewById(R.id.edit_account);
		editPassword = (EditText)findViewById(R.id.edit_password);
		findViewById(R.id.btn_login).setOnClickListener(onLoginClick);
		editAccount.requestFocus();
	}

	void onLoginResult(Boolean succeed, String message, Account data) {
		if (succeed) {
			// Type 3 opens MainActivity; every other type opens LiteActivity.
			Intent itnt = new Intent(this, data.Type == 3 ? MainActivity.class : LiteActivity.class);
			// Launch extras are forwarded to the next screen.
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				itnt.putExtras(extras);
			startActivity(itnt);
			// Finishing keeps Back from returning to the login screen.
			finish();
		}
		else {
			new AlertDialog.Builder(this)
				.setTitle("登录失败")
				.setMessage(message)
				.setNegativeButton("好", null)
				.show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Any exception while reading stored credentials is ignored, and the fields are left as
		// they are.
		try {
			Account.Cer cer = Account.getStoredCer();
			if (cer != null) {
				editAccount.setText(cer.account);
				editPassword.setText(cer.password);
			}
		}
		catch (Exception err) {
			// do nothing.
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
