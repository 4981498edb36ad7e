/*
 * Builds a home screen with an auto-advancing ad gallery above a set of round, tappable icons, all
 * fetched from the server. onResume requests ads and icons and starts a scroll timer. An ad reply
 * replaces adDatas and refreshes the gallery adapter. An icon reply rebuilds every icon view from
 * the list HomeIcon keeps. Taps on an ad or an icon both go through openWebView, which opens
 * either an in-app screen or a web page. The timer created in onResume is cancelled in onPause, so
 * the two calls are expected to come in pairs.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Advertisment;
import com.zalvafen.isalehall.net.HomeIcon;
import com.zalvafen.isalehall.net.Server;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import network.ResultCallback;

import utility.ImageAsyncLoader;
import utility.Metrics;

public class LiteHomeFragment extends Fragment {

	/**
	 * Holds the icon frames; it is hidden and progressLoading shown while icons load.
	 */
	ViewGroup contents;
	View progressLoading;
	Gallery ads;
	Timer timer;
	/**
	 * Last successful ad list, or null if none has loaded or the last load failed; both the
	 * adapter and the scroll timer read it.
	 */
	List<Advertisment> adDatas; 
	
	BaseAdapter adsAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageAsyncLoader view;
			// A recycled view can be cast to ImageAsyncLoader because this adapter only ever
			// creates that type; the scale type is set once, when the view is created.
			if (convertView != null)
				view = (ImageAsyncLoader)convertView; 
			else {
				view = new ImageAsyncLoader(getActivity());
				view.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			Advertisment adv = adDatas.get(position);
			// ImageUrl is treated as a path relative to the server address.
			view.loadUrl(Server.ServerAddress + adv.ImageUrl);
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return adDatas.get(position);
		}
		
		@Override
		public int getCount() {
			return adDatas == null ? 0 : adDatas.size();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lite_home, null);
		contents = (ViewGroup)view.findViewById(R.id.group_content);
		progressLoading = view.findViewById(R.id.progress_loading);
		
		ads = (Gallery)view.findViewById(R.id.gallery_ads);
		ads.setAdapter(adsAdapter);
		ads.setOnItemClickListener(onAdsItemClick);
		return view;
	}
	
	AdapterView.OnItemClickListener onAdsItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes adDatas directly, the same list the adapter shows.
			Advertisment adv = adDatas.get(position);
			openWebView(adv.Link, adv.Name, adv.ShowBanner);
		}
	};
	
	private void openWebView(String url, String title, boolean showBanner) {
		if (url.startsWith("app")) {
			Class<?> cls = null;
			if (url.endsWith("new"))
				cls = OrderCreationActivity.class; 
			else if (url.endsWith("goods"))
				cls = ProductLibraryActivity.class;
			else if (url.endsWith("plan"))
				cls = PlanListActivity.class;
			else if (url.endsWith("phone")) 
				cls = NumberListActivity.class;
			else if (url.endsWith("testForm"))
				cls = ActionActivity.class;
			else
				return;
			
			Intent itnt = new Intent(getActivity(), cls);
			startActivity(itnt);
		}
		else {
			Account acc = Account.getCurrentAccount();
			// A relative path becomes a server route carrying the verify token, the user id and a
			// "wide" or "narrow" layout. Example: "shop/list" with ID 7 on a phone gives
			// ".../index.php/shop/list/client/phone/verify/<token>/userid/7/layout/narrow". http
			// links, or any link when no account is logged in, pass through unchanged.
			String pageUrl = !url.startsWith("http") && acc != null ? 
					String.format("%s/index.php/%s/client/phone/verify/%s/userid/%d/layout/%s", 
						Server.ServerAddress, 
						url, 
						Server.makeEncStr(), 
						acc.ID,
						getResources().getBoolean(R.bool.use_pad_ui) ? "wide" : "narrow") : url;
			Intent itnt = new Intent(getActivity(), WebActivity.class);
			itnt.putExtra("url", pageUrl);
			itnt.putExtra("title", title);
			// The extra is inverted: hideBanner is true when the item does not ask for a banner.
			itnt.putExtra("hideBanner", !showBanner);
			startActivity(itnt);
		}
	}
	
	void reloadAds() {
		if (getActivity() == null)
			return;
		
		Advertisment.list(new ResultCallback<List<Advertisment>>() {
			@Override
			public void onResult(Boolean succeed, String message,
					List<Advertisment> data) {
				// A failed load sets adDatas to null, so the gallery empties instead of keeping
				// stale ads.
				if (succeed)
					adDatas = data;
				else
					adDatas = null;
				adsAdapter.notifyDataSetChanged();
			}
		});
	}
	
	void reloadIcons() {
		// CompanyID comes from the current account, so loading needs a logged-in user.
		if (getActivity() == null || 
			Account.getCurrentAccount() == null)
			return;
		contents.setVisibility(View.GONE);
		progressLoading.setVisibility(View.VISIBLE);
		HomeIcon.load(Account.getCurrentAccount().CompanyID, new ResultCallback<List<HomeIcon>>() {
			@Override
			public void onResult(Boolean succeed, String message, List<HomeIcon> data) {
				// The reply's arguments are ignored: uiLoadIcons reads HomeIcon.getHomeIcons(), so
				// success and failure both restore visibility and redraw from whatever list is
				// stored.
				contents.setVisibility(View.VISIBLE);
				progressLoading.setVisibility(View.GONE);
				uiLoadIcons();
			}
		});
	}
	
	void uiLoadIcons() {
		if (getActivity() == null)
			return;
		ArrayList<HomeIcon> icons = HomeIcon.getHomeIcons();
		// Nothing loaded yet and the load failed: no icons to show.
		if (icons == null)
			return;
		Display dpy = getActivity().getWindowManager().getDefaultDisplay();
		
		// Each icon cell is one third of the display width in pixels, e.g. 360 px on a
		// 1080-px-wide screen.
		final int itemsz = dpy.getWidth() / 3;
		final int dp10 = Metrics.dpToPixel(getActivity(), 10);
		final int dp80 = Metrics.dpToPixel(getActivity(), 80);
		
		// Clearing first keeps icons from being duplicated across reloads.
		contents.removeAllViews();
		for (int i = 0; i < icons.size(); i++) {
			final HomeIcon data = icons.get(i);
			// Any exception while building one icon, such as a null Color or Icon, skips only that
			// icon. Example color: "#ff8800" becomes "ffff8800", which parses as a long because it
			// is too large for an int, and the cast keeps the bits 0xFFFF8800.
			try {

				String name = data.Name;
				String icon = data.Icon;
				// "#rrggbb" colors get a fully opaque alpha channel
				long colorNormal = Long.valueOf("ff" + data.Color.trim().substring(1), 16);
				long colorPressed = Long.valueOf("ff" + data.Select.trim().substring(1), 16);
				ShapeDrawable shapeNormal = new ShapeDrawable(new OvalShape());
				shapeNormal.getPaint().setColor((int)colorNormal);
				ShapeDrawable shapePressed = new ShapeDrawable(new OvalShape());
				shapePressed.getPaint().setColor((int)colorPressed);
				StateListDrawable bg = new StateListDrawable();
				// The pressed state has to be added before the empty state set, because the empty
				// set matches every state and the first match wins.
				bg.addState(new int[]{ android.R.attr.state_pressed }, shapePressed);
				bg.addState(new int[]{}, shapeNormal);
	
				LinearLayout frame = new LinearLayout(getActivity());
				frame.setPadding(0, dp10, 0, dp10);
				frame.setOrientation(LinearLayout.VERTICAL);
				frame.setGravity(Gravity.CENTER_HORIZONTAL);
	
				ImageAsyncLoader img = new ImageAsyncLoader(getActivity());
				img.setBackgroundDrawable(bg);
				// Relative icon paths are prefixed with the server address.
				if (!icon.startsWith("http"))
					icon = Server.ServerAddress + icon;
				img.loadUrl(icon);
				frame.addView(img, dp80, dp80);
	
				// A zero-width spacer, 5 dp tall, between the image and the label.
				frame.addView(new View(getActivity()), 0, dp10/2);
	
				TextView text = new TextView(getActivity());
				text.setText(name);
				text.setTextColor(Color.BLACK);
				frame.addView(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(itemsz, ViewGroup.LayoutParams.WRAP_CONTENT);
				contents.addView(frame, lp);
				// Each listener captures its own final data, so every frame opens its own link.
				frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openWebView(data.Link, data.Name, data.ShowBanner);
					}
				});
			}
			catch (Exception err) {
				String.format("无法载入 '%s':数据不全", data.Name);
			}
		}
	}

	/**
	 * Any earlier timer is cancelled first, so only one runs. The new timer ticks every 5000 ms
	 * after a first 5000 ms delay.
	 */
	void startAutoScrolling() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer thread, while gallery changes must happen on the UI
				// thread.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (adDatas == null) return;
						// after the last ad, scroll back to the first one
						if (ads.getSelectedItemPosition() == adDatas.size() - 1) {
							// Sends one left key per ad. Example: with 4 ads and index 3 selected,
							// it sends four left presses, at least the three needed to reach index
							// 0.
							for (int i = 0; i < adDatas.size(); i++) {
								ads.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0));
							}
						}
						else {
							ads.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0));
						}
					}
				});
			}
		}, 5000, 5000);
	}
		
	/**
	 * Reloads only the icons; the ads and the timer are left untouched.
	 */
	public void refresh() {
		reloadIcons();
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadAds();
		reloadIcons();
		startAutoScrolling();
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the ticks while the fragment is paused; onResume creates a new timer.
		timer.cancel();
		timer = null;
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
