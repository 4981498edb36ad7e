/*
 * Hosts the main screen, where a tab bar fragment decides which of five detail fragments fills the
 * content group. A bound push-message service reports new chats and order status changes back
 * through the Listener methods. The service is bound in onResume and unbound in onPause. Its
 * listener is set in onServiceConnected and cleared before unbinding, so push callbacks reach the
 * activity only while it is in the foreground. The callbacks post their work through runOnUiThread
 * before touching views or dialogs. onCreate sets a static instance so other screens can reach the
 * activity, for example to open the order list at a category.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Updater;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.PushMessage;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.service.CustomPushMessageService;
import com.zalvafen.isalehall.service.PushMessageProcess;
import com.umeng.analytics.MobclickAgent;

import network.ResultCallback;

import utility.Keyboard;

public class MainActivity extends Activity implements CustomPushMessageService.Listener, ServiceConnection 
{
	/**
	 * Set in onCreate and not cleared here, so getInstance returns the most recently created
	 * activity, or null before the first onCreate.
	 */
	static MainActivity instance;

	ViewGroup groupContents;
	MainTabbarFragment fragTabbar;
	
	CustomPushMessageService.CustomBinder binder;
	
	/**
	 * Indexed by tab position: 0 guide, 1 orders, 2 lending, 3 messages, 4 settings. The literal
	 * indexes used across this class rely on this order. The instances are created once per
	 * activity and reused on every tab switch.
	 */
	Fragment[] detailFragments = new Fragment[] { 
			new MainGuideFragment(),
			new MainOrdersFragment(),
			new MainLendingFragment(),
			new MainMessagesFragment(),
			new MainSettingsFragment()
	};
	/**
	 * -1 means no tab is shown yet, so the first showTabDetail call always goes through.
	 */
	int selectedTabIndex = -1;
	
	public static MainActivity getInstance() { return instance; }	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		
		instance = this;
		groupContents = (ViewGroup)findViewById(R.id.group_content);
		fragTabbar = (MainTabbarFragment)getFragmentManager().findFragmentById(R.id.frag_tabbar);
		// The listener is attached before the initial tab is selected below, so any change event
		// from those selections reaches showTabDetail.
		fragTabbar.setListener(onTabbarChanged);
		
		// A "push" extra opens the tab its content names: text starting with "chat" opens messages
		// (3) and "order" opens orders (1). Any other content selects no tab here, and
		// selectedTabIndex stays -1.
		if (getIntent().hasExtra("push"))
		{
			String content = getIntent().getStringExtra("push");
			if (content.startsWith("chat"))
				fragTabbar.setSelectedTabIndex(3);
			else if (content.startsWith("order"))
				fragTabbar.setSelectedTabIndex(1);
		}
		else
			fragTabbar.setSelectedTabIndex(0);
		
		// The messages fragment lights the tab bar's message badge when a chat arrives, even if
		// that fragment has not been shown yet.
		MainMessagesFragment msgFrag = (MainMessagesFragment)detailFragments[3];
		
		msgFrag.setListener(new MainMessagesFragment.Listener() {
			@Override
			public void onNewChatIncoming() {
				fragTabbar.setMessageBadget(true);
			}
		});
	}
	
	void dealPushLentChanged(PushMessage push) {
		fragTabbar.setSelectedTabIndex(2);
	}
	
	void dealPushOrderChanged(PushMessage push) {
		fragTabbar.setSelectedTabIndex(1);
	}
	
	MainTabbarFragment.Listener onTabbarChanged = new MainTabbarFragment.Listener() {
		@Override
		public void onTabChanged(MainTabbarFragment frag, int index) {
			Keyboard.hideKeyboard(MainActivity.this);
			showTabDetail(index);
		}

		@Override
		public void onSelectedTabClicked(MainTabbarFragment mainTabbarFragment, int idx) {
			// Tapping the already selected guide tab reloads its icons, while reselecting any
			// other tab does nothing.
			if (idx == 0) {
				MainGuideFragment guide = (MainGuideFragment)detailFragments[0];
				guide.refresh();
			}
		}
	};

	/**
	 * Acts only when the index actually changes, and opening messages or orders clears that tab's
	 * badge. A valid index replaces the content. An index out of range (for example -1 or 5), or a
	 * null entry, empties the group instead.
	 */
	void showTabDetail(int index) {
		if (index != selectedTabIndex) {
			selectedTabIndex = index;
			
			if (selectedTabIndex == 3)
				fragTabbar.setMessageBadget(false);
			
			if (selectedTabIndex == 1)
				fragTabbar.setOrderBadget(false);
			
			if (index >= 0 && index < detailFragments.length) {
				Fragment frag = detailFragments[index];
				if (frag != null) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.group_content, frag);
					// also while stopped under a web page (its app://exit?redirect=orderList)
					ft.commitAllowingStateLoss();
					// Returning here skips removeAllViews, which is meant only for an index
					// without a fragment.
					return;
				}
			}
			groupContents.removeAllViews();
		}
	}
	
	/**
	 * Only "orderList" is handled: it selects the orders tab and passes the category on to the
	 * orders fragment. Any other tab value does nothing.
	 */
	public void selectTab(String tab, String category) {
		if ("orderList".equals(tab)) {
			fragTabbar.setSelectedTabIndex(1);
			MainOrdersFragment orders = (MainOrdersFragment)detailFragments[1];
			orders.selectCategory(category);
		}
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
		PushMessageProcess.resume();
		
		// BIND_AUTO_CREATE starts the service if it is not running, and the listener is attached
		// once onServiceConnected delivers the binder.
		Intent itnt = new Intent(this, CustomPushMessageService.class);
		bindService(itnt, this, Context.BIND_AUTO_CREATE);
				
		MobclickAgent.onResume(this);
		Updater.check(this, new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean succeed, String message, Boolean data) {
			}
		});
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Unbinding does not call onServiceDisconnected, so the listener is cleared here.
		if (binder != null)
			binder.setListener(null);
		unbindService(this);
		MobclickAgent.onPause(this);
	}		
	
	@Override
	public void onNewChatReceived() 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The badge is set only when the messages tab is not showing, because opening that
				// tab clears it anyway.
				if (selectedTabIndex != 3)
					fragTabbar.setMessageBadget(true);
			}
		});
	}
	
	@Override
	public void onOrderStatusChanged(long orderID, final String sn, final String status) 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Failures while building the dialog or playing the sound are logged, so the order
				// badge below is still updated.
				try {
					new AlertDialog.Builder(MainActivity.this)
					.setTitle("\u8ba2\u5355\u72b6\u6001\u6709\u53d8\u5316")
					.setMessage(String.format("\u8ba2\u5355 %s \u72b6\u6001\u5df2\u66f4\u6539\u4e3a %s", sn, OrderInfo.translateStatus(status)))
					.setNegativeButton("\u5173\u95ed", null)
					.setPositiveButton("\u67e5\u770b", new DialogInterface.OnClickListener() {
						@SuppressLint("DefaultLocale")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fragTabbar.setOrderBadget(false);
							Intent itnt = new Intent(MainActivity.this, WebActivity.class);
							// The URL combines the server address, the Server.makeEncStr() token,
							// the current account ID and the order sn. %d expects the numeric ID.
							String url = String.format("%s/index.php/api/Storewap/orderinfo/client/touch/verify/%s/userid/%d/sn/%s", 
									Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID, sn);
							itnt.putExtra("url", url);
							startActivity(itnt);
						}
					})
					.show();
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
					ringtone.play();
				}
				catch (Exception err) {
					err.printStackTrace();
				}
				
				// The same rule as for chats: the orders badge is lit only when the orders tab is
				// not already visible.
				if (selectedTabIndex != 1)
					fragTabbar.setOrderBadget(true);
			}
		});
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only because CustomPushMessageService returns its CustomBinder from
		// binding.
		binder = (CustomPushMessageService.CustomBinder)service;
		binder.setListener(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		binder.setListener(null);
		binder = null;
	}
}
