/*
 * Login form that checks both fields are filled, sends the credentials through Account.Login and
 * locks the form while the request is pending. On success it closes and notifies the registered
 * LoginSucceedListener; on failure it restores the form and shows the returned message.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;

import network.ResultCallback;

public class LoginDialog extends BaseDialog {
	EditText editAccount;
	EditText editPassword;
	Button confirmLoginBtn;
	TextView textError;
	ImageButton closeBtn;
	LinearLayout groupContent;
	RelativeLayout progressLoading;
	/**
	 * Optional and set through setOnLoginSucceedListener; when null, the success notification is
	 * simply skipped.
	 */
	LoginSucceedListener succeedListener;
	
	public void setOnLoginSucceedListener(LoginSucceedListener lis){
		succeedListener = lis;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_login, null);
		editAccount = (EditText) view.findViewById(R.id.edit_account);
		editPassword = (EditText) view.findViewById(R.id.edit_password);
		textError = (TextView) view.findViewById(R.id.err_login);
		groupContent = (LinearLayout) view.findViewById(R.id.group_content);
		progressLoading = (RelativeLayout) view.findViewById(R.id.progress_loading);
		confirmLoginBtn = (Button) view.findViewById(R.id.btn_login);
		confirmLoginBtn.setOnClickListener(onLoginClick);
		closeBtn = (ImageButton)view.findViewById(R.id.btn_close);
		closeBtn.setOnClickListener(onCloseClick);
		editAccount.requestFocus();
		return view;
	}

	View.OnClickListener onCloseClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			LoginDialog.this.dismissAllowingStateLoss();
		}
	};
	/**
	 * An empty field only moves focus to itself; no request is sent and no error text is set.
	 */
	View.OnClickListener onLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (editAccount.getText().length() == 0) {
				editAccount.requestFocus();
			} else if (editPassword.getText().length() == 0) {
				editPassword.requestFocus();
			} else {
				// Locks the form by hiding the inputs, showing progress, and blocking both cancel
				// and the close button, so only the login callback can leave this state.
				groupContent.setVisibility(View.GONE);
				progressLoading.setVisibility(View.VISIBLE);
				LoginDialog.this.setCancelable(false);
				closeBtn.setVisibility(View.GONE);
				confirmLoginBtn.setText("请稍候");
				confirmLoginBtn.setEnabled(false);
				// The account is trimmed but the password is sent exactly as typed.
				Account.Login(editAccount.getText().toString().trim(), editPassword.getText().toString(), new ResultCallback<Account>(){
					@Override
					public void onResult(Boolean succeed, String message, Account data) {
						if(succeed){
							// Dismisses before notifying, so the listener runs while the dialog is
							// already going away.
							dismissAllowingStateLoss();
							if(succeedListener != null){
								succeedListener.onLoginSucceed(data);
							}
						}else{
							// Undoes each step of the locked state, then shows the failure message
							// from the callback.
							groupContent.setVisibility(View.VISIBLE);
							progressLoading.setVisibility(View.GONE);
							LoginDialog.this.setCancelable(true);
							closeBtn.setVisibility(View.VISIBLE);
							confirmLoginBtn.setText("登录");
							confirmLoginBtn.setEnabled(true);
							textError.setText(message);
						}
					}});
			}
		}
	};
	
	public interface LoginSucceedListener{
		void onLoginSucceed(Account acc);
	}
}
