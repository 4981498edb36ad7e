/*
 * Loads a product's introduction as titled HTML segments and shows them as tabs above a WebView.
 * load fetches title and HTML pairs for the current account's company, builds one clickable tab
 * per pair, and selects the first. selectSegment marks the chosen tab and renders its HTML. load
 * must follow onCreateView, which binds the views.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.net.Server;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

import utility.Metrics;

@SuppressLint("InflateParams")
public class ProductDetailIntroFragment extends Fragment {
	View progressLoading;
	View groupContent;
	ViewGroup groupSegments;
	List<Pair<String, String> > data;
	WebView webView;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_product_detail_intro, null);
		progressLoading = view.findViewById(R.id.progress_loading);
		// groupContent and webView are the same WebView, so hiding the content hides the page.
		groupContent = webView = (WebView)view.findViewById(R.id.webview);
		groupSegments = (ViewGroup)view.findViewById(R.id.group_segments);
		return view;
	}
	
	public void load(ProductInfo product){
		groupContent.setVisibility(View.GONE);
		progressLoading.setVisibility(View.VISIBLE);
		ProductInfo.getInfo(Account.getCurrentAccount().CompanyID, product.ID, new ResultCallback<List<Pair<String, String> > >() {
			@Override
			public void onResult(Boolean succeed, String message,
					final List<Pair<String, String> > result) {
				// The fragment may be detached by the time the request returns; in that case no
				// views are touched.
				if (getActivity() == null)
					return;
				groupContent.setVisibility(View.VISIBLE);
				progressLoading.setVisibility(View.GONE);
				data = result;
				
				groupSegments.removeAllViews();
				int dp10 = Metrics.dpToPixel(getActivity(), 10);
				for(int i = 0; i < data.size(); i++) {
					Pair<String, String> item = data.get(i);
					TextView view = new TextView(getActivity());
					view.setBackgroundResource(R.drawable.bg_transparent_clickable);
					view.setText(item.first);
					view.setGravity(Gravity.CENTER);
					view.setPadding(dp10, 0, dp10, 0);
					// Each tab is as wide as its text and fills the strip's height, with 10 dp of
					// padding on each side.
					groupSegments.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					
					// The listener needs a final copy of the loop index.
					final int index = i;
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectSegment(index);
						}
					});
				}
				// With an empty result there is no tab and index 0 is out of range, so a blank
				// page loads.
				selectSegment(0);
			}
		});
	}
	
	void selectSegment(int index){
		for(int i = 0; i < groupSegments.getChildCount(); i++){
			View view = groupSegments.getChildAt(i);
			view.setSelected(index == i);
		}
		
		// The range check also sends a negative index to the blank page.
		if(index >= 0 && index < data.size()){
			Pair<String, String> item = data.get(index);
			// Escaped quotes become plain ones before loading, so the text a\"b becomes a"b.
			String content = item.second.replace("\\\"", "\"");
			// The server address is the base URL, so relative links and images in the HTML resolve
			// against it.
			webView.loadDataWithBaseURL(Server.ServerAddress, content, "text/html", "utf-8", null);
		}
		else webView.loadUrl("about:blank");
	}

	@Override
	public void onResume() {
	 	super.onResume();
	 	// Analytics records this page by its class name, from resume until pause.
	 	MobclickAgent.onPageStart(this.getClass().getName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
