/*
 * Shows a number-selection fragment without its banner and, once the user picks numbers, starts
 * order creation with a single-card order that carries a copy of that selection. The order object
 * is built once in onCreate and reused for every selection, so each pick overwrites its numbers
 * before the order is sent on. The lifecycle hooks also report start, resume and pause to the push
 * and analytics agents.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class NumberListActivity extends Activity 
	implements NumberListDialog.OnNumberSelectedListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        setContentView(R.layout.act_number_list);
        findViewById(R.id.btn_back).setOnClickListener(onBackClick);
        // The fragment is declared in the layout, so it exists once setContentView returns; the
        // activity registers itself to receive the selection.
        NumberListDialog dlg = (NumberListDialog)getFragmentManager().findFragmentById(R.id.frag_number_list);
        dlg.setBannerVisible(false);
        dlg.setListener(this);
        orderInfo = new OrderInfo();
        orderInfo.type = OrderInfo.Type.SoloCard;
    }
    
    @Override
    public void onNumberSelected(List<NumberInfo> selectedNumbers) {
    	// Copies the list so the order holds its own list, separate from the one the caller passed
    	// in.
    	orderInfo.numbers = new ArrayList<>(selectedNumbers);
    	Intent itnt = new Intent(this, OrderCreationActivity.class);
    	itnt.putExtra("data", orderInfo);
    	itnt.putExtra("title", "选号码");
    	startActivity(itnt);
    }

    OrderInfo orderInfo;
    
    View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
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
