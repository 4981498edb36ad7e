package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ProductInfo;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows the product of the extra "data" with its introduction and the buying operations (both
 * fragments declared in act_product_detail).
 */
public class ProductDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_product_detail);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ProductInfo product = (ProductInfo) getIntent().getSerializableExtra("data");
		((ProductDetailOperationFragment) getFragmentManager().findFragmentById(R.id.frag_info)).setProductInfo(product);
		((ProductDetailIntroFragment) getFragmentManager().findFragmentById(R.id.frag_intro)).load(product);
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
