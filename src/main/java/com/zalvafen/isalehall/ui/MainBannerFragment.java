/*
 * Shows the company and user name in a banner and opens an account info dialog after refreshing
 * the account. It also hides a developer mode behind rapid taps on the logo. Dev mode swaps the
 * logo for a dev-mode label, whose menu either changes the server address or quits. Quitting
 * restores the default address. The tap counters are shared between the touch listener and
 * quitDevMode.
 */
package com.zalvafen.isalehall.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.AccountInfoDialog;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import network.ResultCallback;

public class MainBannerFragment extends Fragment 
{
	/**
	 * Quick taps counted since the last gap of one second or more.
	 */
	int devTouchCount = 0;
	/**
	 * Event time of the previous ACTION_DOWN, in MotionEvent's uptime milliseconds. 0 means no
	 * sequence is running.
	 */
	long devTouchTime = 0;
	
	// Several quick taps on the logo switch on dev mode
	View.OnTouchListener onImgLogoTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A gap of 1000 ms or more starts a new sequence at count 0, and each quicker tap
				// adds one. With taps 400 ms apart, the first tap resets the count and the next
				// six raise it from 1 to 6, so the seventh tap switches dev mode on.
				if (event.getEventTime() - devTouchTime >= 1000) {
					devTouchTime = event.getEventTime();
					devTouchCount = 0;
				}
				else {
					devTouchTime = event.getEventTime();
					++devTouchCount;
					if (devTouchCount >= 6) {
						devTouchCount = 0;
						devTouchTime = 0;
						getView().findViewById(R.id.img_logo).setVisibility(View.GONE);
						getView().findViewById(R.id.text_dev_mode).setVisibility(View.VISIBLE);
						Constants.isDevMode = true;
					}
				}
			}
			// Returning false leaves the touch event to any other handling on the logo view.
			return false;
		}
	};
	
	/**
	 * Restores the server address of the setting and clears the tap counters, so a new seven-tap sequence
	 * is needed to re-enter.
	 */
	void quitDevMode() {
		getView().findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.text_dev_mode).setVisibility(View.GONE);
		Server.ServerAddress = Server.DefaultServerAddress;
		devTouchCount = 0;
		devTouchTime = 0;
		Constants.isDevMode = false;
	}
	
	View.OnClickListener onTextDevClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The item order matches the switch below: position 0 changes the server address and
			// position 1 quits dev mode.
			String[] items = new String[] { "\u66f4\u6539\u670d\u52a1\u5668\u5730\u5740", "\u9000\u51fa\u8c03\u8bd5" };
			new AlertDialog.Builder(getActivity())
			.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0: Constants.changeServerAddress(getActivity()); break;
					case 1: quitDevMode(); break;
					}
				}
			})
			.setNegativeButton("\u5173\u95ed", null)
			.show();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.main_banner, null);
		
		TextView textCompanyName;
		TextView textUserName;
		
		// 公司名称
		textCompanyName = (TextView) view.findViewById(R.id.text_company_name);
		textUserName = (TextView) view.findViewById(R.id.text_username);
		
		view.findViewById(R.id.group_username).setOnClickListener(onUserNameClick);
		
		// With no current account, or on any failure reading it, the two name fields keep their
		// text from the layout.
		try {
			Account account = Account.getCurrentAccount();
			textCompanyName.setText(account.CompanyName);
			textUserName.setText(account.UserName);
		}
		catch(Exception err) {}
		
		view.findViewById(R.id.text_dev_mode).setOnClickListener(onTextDevClick);
		view.findViewById(R.id.img_logo).setOnTouchListener(onImgLogoTouch);
		
		return view;
	}
	
	View.OnClickListener onUserNameClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The non-cancelable loading dialog blocks the screen until Account.refresh reports
			// back. It is dismissed on both outcomes, and the info dialog opens only on success.
			final LoadingDialog dlg = new LoadingDialog();
			dlg.setCancelable(false);
			dlg.show(getFragmentManager(), null);
			Account.refresh(new ResultCallback<Account>() {
				@Override
				public void onResult(Boolean succeed, String message,Account data) {
					dlg.dismiss();
					if (succeed) {
						AccountInfoDialog accountDlg = new AccountInfoDialog();
						accountDlg.show(getFragmentManager(), null);
					}
				}
			});
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing is paired with onPageEnd in onPause, keyed by the class name.
		MobclickAgent.onPageStart(getClass().getName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
