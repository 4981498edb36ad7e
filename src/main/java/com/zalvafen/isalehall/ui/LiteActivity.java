/*
 * Hosts the lite main screen, where a tab bar fragment switches the content area between home,
 * orders, messages and settings fragments, each created once in onCreate and reused on later
 * switches. While resumed, the activity binds to the push message service and registers itself as
 * the listener, so a new chat sets the message badge unless the messages tab is showing. Each
 * resume also starts an update check whose result is ignored.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Updater;
import com.zalvafen.isalehall.service.CustomPushMessageService;
import com.zalvafen.isalehall.service.PushMessageProcess;
import com.umeng.analytics.MobclickAgent;

import network.ResultCallback;

import utility.Keyboard;

public class LiteActivity extends Activity implements CustomPushMessageService.Listener, ServiceConnection {
	LiteTabbarFragment tabbar;
	
	MainSettingsFragment settings;
	MainMessagesFragment messages;
	LiteHomeFragment home;
	LiteOrdersFragment orders;
	
	/**
	 * Id of the last tab button selected; starts at zero.
	 */
	int lastSelectedTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_lite);
		
		settings = new MainSettingsFragment();
		messages = new MainMessagesFragment();
		orders = new LiteOrdersFragment();
		home = new LiteHomeFragment();
		
		tabbar = (LiteTabbarFragment) getFragmentManager().findFragmentById(R.id.frag_tabbar);
		tabbar.setListener(onTabChanged);
	}
	
	LiteTabbarFragment.Listener onTabChanged = new LiteTabbarFragment.Listener() {
		
		@Override
		public void onTabSelected(int id) {
			// Reselecting home while it is the last selected tab also refreshes its content.
			if (lastSelectedTab == id && id == R.id.btn_home) {
				home.refresh();
			}
			lastSelectedTab = id;
			Keyboard.hideKeyboard(LiteActivity.this);
			
			switch (id) {
			case R.id.btn_home:
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.group_content, home)
				.commit();
				break;
			case R.id.btn_message:
				// Opening messages clears the unread badge.
				tabbar.setMessageBadget(false);
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.group_content, messages)
				.commit();
				break;
			case R.id.btn_config:
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.group_content, settings)
				.commit();
				break;
			case R.id.btn_order:
				getFragmentManager()
				.beginTransaction()
				.replace(R.id.group_content, orders)
				.commit();
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Held while the service is connected so onPause can remove the listener before unbinding.
	 */
	CustomPushMessageService.CustomBinder binder;
	@Override
	public void onOrderStatusChanged(long orderID, String sn, String status) {

	}
	@Override
	public void onNewChatReceived() {
		// Posted to the UI thread because views may only be changed there; the badge is skipped
		// while messages are shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (lastSelectedTab != R.id.btn_message) {
					tabbar.setMessageBadget(true);
				}
			}
		});
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		PushMessageProcess.resume();
		// Binds on every resume and unbinds in onPause; onServiceConnected then registers this
		// activity as listener.
		this.bindService(new Intent(this, CustomPushMessageService.class), this, Context.BIND_AUTO_CREATE);
		Updater.check(this, new ResultCallback<Boolean>() {

			@Override
			public void onResult(Boolean succeed, String message, Boolean data) {
			}
		});
	}
	
	protected void onPause() {
		super.onPause();
		// Unbinding does not call onServiceDisconnected, so the listener is cleared here.
		if (binder != null)
			binder.setListener(null);
		unbindService(this);
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Stores the binder and starts receiving order and chat events.
		binder = (CustomPushMessageService.CustomBinder)service;
		binder.setListener(this);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		binder.setListener(null);
		binder = null;
	}
}
