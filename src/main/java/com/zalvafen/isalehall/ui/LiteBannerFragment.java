/*
 * Shows the current account's company and user names, opens account details after a refresh when
 * the name is tapped, and hides a developer mode behind rapid taps on the logo. Enough quick logo
 * taps swap the logo for a dev-mode label and set Constants.isDevMode. Tapping the label offers a
 * server address change or leaving dev mode, which restores the default server address.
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

public class LiteBannerFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lite_banner, null);
		TextView textCompanyName = (TextView) view.findViewById(R.id.text_company_name);
		TextView textUserName = (TextView) view.findViewById(R.id.text_username);

		view.findViewById(R.id.group_username).setOnClickListener(onUserNameClick);
		
		// A missing account or any failure reading it leaves the name fields as inflated.
		try {
			Account account = Account.getCurrentAccount();
			
			textCompanyName.setText(account.CompanyName);
			textUserName.setText(account.UserName);
		} catch (Exception e) {
		}
		
		view.findViewById(R.id.text_dev_mode).setOnClickListener(onTextDevClick);
		view.findViewById(R.id.img_logo).setOnTouchListener(onImgLogoTouch);
		
		return view;
	}
	
	/**
	 * Number of quick taps after the first, and the event time of the last tap; both reset to 0
	 * whenever the mode toggles.
	 */
	int devTouchCount = 0;
	long devTouchTime = 0;
	View.OnTouchListener onImgLogoTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// A gap of a second or more restarts the sequence with this tap as the first, so
				// dev mode needs seven downs each under 1000 ms apart: the first sets the count to
				// 0 and the seventh raises it to 6.
				if (event.getEventTime() - devTouchTime >= 1000) {
					devTouchTime = event.getEventTime();
					devTouchCount = 0;
				} else {
					devTouchTime = event.getEventTime();
					devTouchCount++;
					
					if (devTouchCount >= 6) {
						devTouchCount = 0;
						devTouchTime = 0;
						
						getView().findViewById(R.id.img_logo).setVisibility(View.GONE);
						getView().findViewById(R.id.text_dev_mode).setVisibility(View.VISIBLE);
						Constants.isDevMode = true;
					}
				}
			}
			// The touch is left unconsumed so other handling of the logo still runs.
			return false;
		}
	};
	View.OnClickListener onTextDevClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final String[] items = {"更改服务器地址", "退出调试"};
			
			new AlertDialog.Builder(getActivity())
			.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positions follow the items array: 0 changes the server address, 1 leaves dev
					// mode.
					switch(which) {
					case 0:
						Constants.changeServerAddress(getActivity());
						break;
					case 1:
						quitDevMode();
						break;
					default:
						break;
					}
				}
			})
			.setNegativeButton("关闭", null)
			.show();
		}
	};
	/**
	 * Undoes the dev mode switch and resets the server address to the setting.
	 */
	void quitDevMode() {
		getView().findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.text_dev_mode).setVisibility(View.GONE);
		Server.ServerAddress = Server.DefaultServerAddress;
		devTouchCount = 0;
		devTouchTime = 0;
		
		Constants.isDevMode = false;
	}
	View.OnClickListener onUserNameClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Account details are refreshed before the info dialog opens; on failure the loading
			// dialog just closes with no message.
			final LoadingDialog dlg = new LoadingDialog();
			
			dlg.setCancelable(false);
			dlg.show(getFragmentManager(), null);
			
			Account.refresh(new ResultCallback<Account>() {

				@Override
				public void onResult(Boolean succeed, String message, Account data) {
					dlg.dismiss();
					
					if (succeed) {
						(new AccountInfoDialog())
						.show(getFragmentManager(), null);
					}
				}
			});
		}
	};
	/**
	 * Reports this fragment's class name as a page view to the analytics agent.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
