/*
 * Shows an order's details in a stack of section fragments. The order from the "data" extra
 * supplies only the ID. loadContents fetches the full order while a spinner is shown, and on
 * success passes the fetched OrderInfo to each section.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.ui.section.BaseSection;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import network.ResultCallback;

public class OrderDetailActivity extends Activity {
	OrderInfo orderInfo;
	View progressLoading;
	ViewGroup groupSections;
	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_order_detail);
		
		PushAgent.getInstance(this).onAppStart();
		
		// The extra must be present and carry an ID, because loadContents reads orderInfo.ID right
		// away.
		this.orderInfo = (OrderInfo)getIntent().getSerializableExtra("data");
		
		progressLoading = findViewById(R.id.progress_loading);
		groupSections = (ViewGroup)findViewById(R.id.group_sections);		
		findViewById(R.id.btn_back).setOnClickListener(onBackClick);
		loadContents();
	}
	
	void uiLoadContents(){
		for(int i = 0; i < groupSections.getChildCount(); i++){
			View sectionView = groupSections.getChildAt(i);
			// Assumes every child of the container is hosted by a BaseSection fragment registered
			// under that child's id.
			BaseSection section = (BaseSection)getFragmentManager().findFragmentById(sectionView.getId());
			section.setOrderInfo(orderInfo);
		}
	}
	
	void loadContents(){
		progressLoading.setVisibility(View.VISIBLE);
		groupSections.setVisibility(View.GONE);
		
		OrderInfo.getInfo(this.orderInfo.ID, new ResultCallback<OrderInfo>() {
			@Override
			public void onResult(final Boolean succeed, String message, OrderInfo data) {
				// The spinner hides and the sections show on failure too; the sections then keep
				// whatever they displayed before.
				progressLoading.setVisibility(View.GONE);
				groupSections.setVisibility(View.VISIBLE);
				if(succeed){
					OrderDetailActivity.this.orderInfo = data;
					uiLoadContents();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
	 	super.onResume();
	 	MobclickAgent.onResume(this);
	 	// Refetches each time the activity returns to the foreground; on first start this follows
	 	// the fetch already begun in onCreate.
	 	loadContents();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
