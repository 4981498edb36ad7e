/*
 * Builds the home grid of icon cells from HomeIcon data and routes a tap to a web page or a native
 * screen according to the icon's link. reloadIcons hides the grid behind a progress view and asks
 * HomeIcon.load for the company's icons. Its callback then has uiLoadIcons rebuild the grid from
 * HomeIcon.getHomeIcons(). A load is started from onResume while the grid is empty, and through
 * refresh when the guide tab is tapped again.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.HomeIcon;
import com.zalvafen.isalehall.net.Server;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

import utility.ImageAsyncLoader;

public class MainGuideFragment extends Fragment {
	ViewGroup contents;
	View progressLoading;
	
	/**
	 * Each icon becomes one cell wrapped in a FrameLayout that copies the container's padding, so
	 * the cells are spaced by that padding.
	 */
	void addItem(final HomeIcon icon) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_guide_cell, null);
		TextView textTitle = (TextView)view.findViewById(R.id.text_title);
		ImageAsyncLoader imgIcon = (ImageAsyncLoader)view.findViewById(R.id.img_icon);
		
		textTitle.setText(icon.Name);
		String iconUrl = icon.Icon;
		// A relative icon path gets the server address in front. Anything starting with "http",
		// including https, is used as it is.
		if (!iconUrl.startsWith("http"))
			iconUrl = Server.ServerAddress + iconUrl;
		imgIcon.loadUrl(iconUrl);
		
		// Colors are expected as "#rrggbb": "#1a2b3c" becomes "ff1a2b3c" and parses to 0xff1a2b3c.
		// The cast to int then gives an opaque ARGB color. The value is parsed as a long because
		// it exceeds Integer.MAX_VALUE. A parse error throws, and uiLoadIcons then skips this
		// icon.
		long color = Long.valueOf("ff" + icon.Color.trim().substring(1), 16);
		long select = Long.valueOf("ff" + icon.Select.trim().substring(1), 16);
		
		StateListDrawable sld = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first matching
        // entry. The empty state set matches everything, so it must come last.
        sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable((int)select));
        sld.addState(new int[] { }, new ColorDrawable((int)color));
        view.setBackground(sld);
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cellUrl = icon.Link;
				// Three link forms are handled. An http link opens directly. An "app:" link is
				// mapped by its suffix to a native screen, and an unknown suffix does nothing.
				// Anything else is treated as a server path.
				if (cellUrl.startsWith("http")) {
					Intent itnt = new Intent(getActivity(), WebActivity.class);
					itnt.putExtra("url", icon.Link);
					itnt.putExtra("title", icon.Name);
					itnt.putExtra("hideBanner", !icon.ShowBanner);
					startActivity(itnt);
				}
				else if (cellUrl.startsWith("app:")) {
					Class<?> cls = null;
					
					if (cellUrl.endsWith("new"))
						cls = OrderCreationActivity.class;
					else if (cellUrl.endsWith("goods"))
						cls = ProductLibraryActivity.class;
					else if (cellUrl.endsWith("plan"))
						cls = PlanListActivity.class;
					else if (cellUrl.endsWith("phone"))
						cls = NumberListActivity.class;
					else if (cellUrl.endsWith("actions"))
						cls = ActionActivity.class;
					
					if (cls != null) {
						Intent itnt = new Intent(getActivity(), cls);
						startActivity(itnt);
					}
				}
				else {
					// The link is inserted after /index.php/, followed by the token, the user ID,
					// and the layout "wide" on pad UI or "narrow" otherwise.
					String url = String.format("%s/index.php/%s/client/phone/verify/%s/userid/%d/layout/%s",
							Server.ServerAddress, cellUrl, Server.makeEncStr(), Account.getCurrentAccount().ID,
							getResources().getBoolean(R.bool.use_pad_ui) ? "wide" : "narrow");
					Intent itnt = new Intent(getActivity(), WebActivity.class);
					itnt.putExtra("url", url);
					itnt.putExtra("title", icon.Name);
					itnt.putExtra("hideBanner", !icon.ShowBanner);
					startActivityForResult(itnt, 0);
				}
			}
		});
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setPadding(contents.getPaddingLeft(), contents.getPaddingTop(), contents.getPaddingRight(), contents.getPaddingBottom());
        frame.addView(view);
        contents.addView(frame);
	}
	
	void uiLoadIcons() {
		List<HomeIcon> icons = HomeIcon.getHomeIcons();
		// A null list leaves the current cells in place. Otherwise the grid is cleared before
		// refilling, so a reload does not duplicate cells. One failing icon is skipped without
		// stopping the rest.
		if (icons != null) {
			contents.removeAllViews();			
			for (int i = 0; i < icons.size(); ++i) {
				HomeIcon icon = icons.get(i);
				try {
					addItem(icon);
				}
				catch(Exception err) {}
			}
		}
	}
	
	void reloadIcons() {
		// Runs only once the fragment has a view. The callback checks getActivity again because
		// the fragment may be detached by the time loading ends.
		if (getView() != null) {
			contents.setVisibility(View.GONE);
			progressLoading.setVisibility(View.VISIBLE);
			HomeIcon.load(Account.getCurrentAccount().CompanyID, new ResultCallback<List<HomeIcon>>() {
				@Override
				public void onResult(Boolean succeed, String message,
						List<HomeIcon> data) {
					contents.setVisibility(View.VISIBLE);
					progressLoading.setVisibility(View.GONE);
					if (getActivity() != null)
						uiLoadIcons();
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// Without a logged-in account, the hosting activity is finished and no view is returned.
		if (Account.getCurrentAccount() == null)
			getActivity().finish();
		else {
			view = inflater.inflate(R.layout.main_guide, null);
			contents = (ViewGroup)view.findViewById(R.id.group_content);
			progressLoading = view.findViewById(R.id.progress_loading);
			reloadIcons();
		}
		return view;
	}
	
	public void refresh() {
		reloadIcons();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		// An empty grid on resume starts a load, while a filled grid is kept, so coming back from
		// a web page does not reload the icons.
		if (contents.getChildCount() == 0)
			reloadIcons();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
