/*
 * Lets the user pick a plan and one of its items from an embedded plan list, then opens the order
 * form with that choice filled in. One combo-cellphone OrderInfo is created in onCreate and
 * reused. Each selection overwrites its plan fields and serializes it into the Intent for
 * OrderCreationActivity.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class PlanListActivity extends Activity {
	
	OrderInfo orderInfo;
	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	PlanListDialog.OnPlanAndItemSelectedListener onPlanSelected = new PlanListDialog.OnPlanAndItemSelectedListener() {
		@Override
		public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item) {
			Intent itnt = new Intent(PlanListActivity.this, OrderCreationActivity.class);
			
			// The shared order is written before putExtra so the Intent carries this selection;
			// any earlier selection is overwritten.
			orderInfo.plan = plan;
			orderInfo.planItem = item;
			itnt.putExtra("data", orderInfo);
			itnt.putExtra("title", "办套餐");
			startActivity(itnt);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		setContentView(R.layout.act_plan_list);
		
		orderInfo = new OrderInfo();
		orderInfo.type = OrderInfo.Type.ComboCellphone;
		
		// The plan list is a fragment declared in this layout. Hiding its banner and attaching the
		// listener makes each selection start order creation.
		PlanListDialog dlg = (PlanListDialog)getFragmentManager().findFragmentById(R.id.frag_plan_list);
		dlg.setBannerVisible(false);
		dlg.setListener(onPlanSelected);
		findViewById(R.id.btn_back).setOnClickListener(onBackClick);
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
