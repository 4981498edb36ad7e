/*
 * Builds a dialog of tappable home cells for the current account: when created and on resume with
 * no cells, it shows a progress view, asks HomeIcon to load by company ID, then rebuilds one cell
 * per icon HomeIcon holds. Each cell shows a name, an icon image and a pressed/normal background
 * colour pair, and opens a web dialog or an app screen depending on the icon's link. Without a
 * current account the hosting activity is finished and no view is made.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.Dialog;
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
import com.zalvafen.isalehall.ui.ActionActivity;
import com.zalvafen.isalehall.ui.NumberListActivity;
import com.zalvafen.isalehall.ui.OrderCreationActivity;
import com.zalvafen.isalehall.ui.PlanListActivity;
import com.zalvafen.isalehall.ui.ProductLibraryActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

import utility.ImageAsyncLoader;

public class AppsDialog extends BaseDialog {

	ViewGroup contents;
	View progressLoading;

	/**
	 * Inflates one cell and appends it to contents; malformed icon data can throw here, and
	 * uiLoadIcons catches that to skip just this cell.
	 */
	void addItem(final HomeIcon icon) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_guide_cell, null);
		TextView textTitle = (TextView) view.findViewById(R.id.text_title);
		ImageAsyncLoader imgIcon = (ImageAsyncLoader) view
				.findViewById(R.id.img_icon);
		textTitle.setText(icon.Name);
		
		String iconUrl = icon.Icon;
		// Relative icon paths are resolved against the server address; absolute ones are used
		// unchanged.
		if (!iconUrl.startsWith("http"))
			iconUrl = Server.ServerAddress + iconUrl;
		
		imgIcon.loadUrl(iconUrl);

		// Colours arrive as "#rrggbb": the first character is dropped and "ff" prepended for full
		// opacity, so "#3366cc" becomes 0xff3366cc; Long is needed because that value exceeds int,
		// and the cast back keeps the same ARGB bits.
		long color = Long.valueOf("ff" + icon.Color.trim().substring(1), 16);
		long select = Long.valueOf("ff" + icon.Select.trim().substring(1), 16);

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable((int) select));
		// The empty state set matches every state, so it must come after the pressed state or the
		// pressed colour would never show.
		sld.addState(new int[] {}, new ColorDrawable((int) color));
		view.setBackgroundDrawable(sld);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cellUrl = icon.Link;

				// Links starting with http open unchanged in a wide web dialog.
				if (cellUrl.startsWith("http")) {
					WebContentDialog wcd = new WebContentDialog();
					wcd.setTitle(icon.Name);
					wcd.setUrl(icon.Link);
					wcd.setWantsWideWindow(true);
					wcd.show(getFragmentManager(), null);						
				} else if (cellUrl.startsWith("app:")) {
					Class<?> cls = null;
					// The screen is chosen by the link's suffix; an app: link with no matching
					// suffix does nothing.
					if (cellUrl.endsWith("new")) {
						cls = OrderCreationActivity.class;
					} else if (cellUrl.endsWith("goods")) {
						cls = ProductLibraryActivity.class;
					} else if (cellUrl.endsWith("plan")) {
						cls = PlanListActivity.class;
					} else if (cellUrl.endsWith("phone")) {
						cls = NumberListActivity.class;
					} else if (cellUrl.endsWith("actions")) {
						cls = ActionActivity.class;
					}
					if (cls != null) {
						Intent itnt = new Intent(getActivity(), cls);
						startActivity(itnt);
					}
				} else {
					// Any other link is a path segment on the server, e.g. link "report" for user
					// 42 on a phone layout gives
					// "<server>/index.php/report/client/phone/verify/<enc>/userid/42/layout/narrow".
					String url = String.format("%s/index.php/%s/client/phone/verify/%s/userid/%d/layout/%s",
							Server.ServerAddress, cellUrl, Server
									.makeEncStr(), Account.getCurrentAccount().ID,
							getResources().getBoolean(R.bool.use_pad_ui) ? "wide" : "narrow");
										
					WebContentDialog wcd = new WebContentDialog();
					wcd.setTitle(icon.Name);
					wcd.setUrl(url);
					wcd.setWantsWideWindow(true);
					wcd.show(getFragmentManager(), null);						
				}
			}
		});

		// Wrapping the cell in a frame padded like contents gives each cell the container's
		// spacing around it.
		FrameLayout frame = new FrameLayout(getActivity());
		frame.setPadding(contents.getPaddingLeft(),
				contents.getPaddingTop(),
				contents.getPaddingRight(),
				contents.getPaddingBottom());
		frame.addView(view);

		contents.addView(frame);
	}

	/**
	 * Rebuilds every cell from the icons HomeIcon already holds; a null list keeps the current
	 * cells untouched.
	 */
	void uiLoadIcons() {
		List<HomeIcon> icons = HomeIcon.getHomeIcons();
		if (icons != null) {
			contents.removeAllViews();
			for (int i = 0; i < icons.size(); i++) {
				HomeIcon icon = icons.get(i);
				try {
					addItem(icon);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Returns while no view is attached, since contents and progressLoading belong to that view.
	 */
	void reloadIcons() {
		if (getView() == null)
			return;

		contents.setVisibility(View.GONE);
		progressLoading.setVisibility(View.VISIBLE);

		HomeIcon.load(Account.getCurrentAccount().CompanyID,
				new ResultCallback<List<HomeIcon>>() {
					@Override
					public void onResult(Boolean succeed, String message,
							List<HomeIcon> data) {
						// Loading ends on success and failure alike; the cells then come from
						// whatever HomeIcon holds.
						contents.setVisibility(View.VISIBLE);
						progressLoading.setVisibility(View.GONE);
						// The fragment may have been detached while the request ran.
						if (getActivity() != null) {
							uiLoadIcons();
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;

		if (Account.getCurrentAccount() == null) {
			getActivity().finish();
		} else {
			view = inflater.inflate(R.layout.dlg_apps, null);

			contents = (ViewGroup) view.findViewById(R.id.group_content);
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
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Stretches the dialog window to full width, with its height fitting the content.
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setLayout(width, height);
		}
		// Reloads only when no cells exist, for example after an earlier load produced none. Without
		// an account there is no view (the activity is closing).
		if (contents != null && contents.getChildCount() == 0) {
			reloadIcons();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}
}
