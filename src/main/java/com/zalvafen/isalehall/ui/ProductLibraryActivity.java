package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zalvafen.isalehall.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Hosts the product library (ProductLibraryFragment, declared in act_product_liib).
 */
public class ProductLibraryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_product_liib);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
