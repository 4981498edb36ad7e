/*
 * Collects a new order through a set of form fragments and posts it to the server. Setup reads the
 * OrderInfo from the "data" extra, picks a field layout by order type, and hands that one
 * OrderInfo to every BaseFormFragment found in the layout, so all forms edit shared state. A
 * change in any form refreshes all of them. Submit validates the visible forms, copies their input
 * into the order and posts it. When the activity stops, form input is copied into the order again
 * and saved as a draft unless a submission succeeded.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.form.BaseFormFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

public class OrderCreationActivity extends Activity {
	/**
	 * Set from the server's answer to the post; onStop reads it so the draft is not saved after a
	 * successful submit.
	 */
	boolean submitted = false;
	OrderInfo orderInfo;
	
	/**
	 * Filled by makeFormFields in layout child order, and validation and fillData run in that same
	 * order.
	 */
	List<BaseFormFragment> formFragments;
	
	View btnSubmit;
	
	View.OnClickListener onBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();	
		}
	};
	
	BaseFormFragment.Listener onBaseFormNotify = new BaseFormFragment.Listener() {
		@Override
		public void onOrderChanged(BaseFormFragment frag) {
			// Every form is refreshed, including the one that raised the notice.
			for(BaseFormFragment bff : formFragments){
				bff.refresh();
			}
		}
	};
	
	View.OnClickListener onSubmitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String error;
			// Forms are walked in order, and the walk stops at the first visible form with an
			// error, so only that message is shown. Forms before it have already had fillData
			// called. Hidden forms are skipped whether or not they report an error.
			for(BaseFormFragment frag : formFragments){
				error = frag.checkError();
				if(frag.getView().getVisibility() != View.VISIBLE)
					continue;
				
				if(error != null) {
					new AlertDialog
						.Builder(OrderCreationActivity.this)
						.setTitle("信息不完整")
						.setMessage(error)
						.setNegativeButton("好", null)
						.show();
					
					return;
				}
				else
					frag.fillData();
			}
			
			// The dialog is not cancelable, so it stays up while the post runs and is dismissed
			// only in the callback.
			final LoadingDialog dlg = new LoadingDialog();
			dlg.setCancelable(false);
			dlg.show(getFragmentManager(), null);
			
			Account account = Account.getCurrentAccount();
			OrderInfo.post(account.CompanyID, account.ID, orderInfo, new ResultCallback<Boolean>() {
				@Override
				public void onResult(final Boolean succeed, String message, Boolean data) {
					dlg.dismiss();
					// A failed post leaves submitted false, so onStop still saves the draft; only
					// the button on the success dialog closes the activity.
					OrderCreationActivity.this.submitted = succeed;
					new AlertDialog
						.Builder(OrderCreationActivity.this)
						.setTitle(succeed ? "成功" : "失败")
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("好", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(succeed) finish();
							}
						})
						.show();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_order_creation);
		
		PushAgent.getInstance(this).onAppStart();
		
		findViewById(R.id.btn_back).setOnClickListener(onBackClick);
		btnSubmit = findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(onSubmitClick);
		
		try{
			// If the extra is bad or missing, orderInfo stays null, and makeFormFields then
			// creates a fresh order.
			orderInfo = (OrderInfo)getIntent().getSerializableExtra("data");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		makeFormFields();
		
		if(getIntent().hasExtra("title")){
			TextView textTitle = (TextView)findViewById(R.id.text_title);
			textTitle.setText(getIntent().getStringExtra("title"));
		}
	}
	
	void makeFormFields(){
		ViewGroup groupFragments = (ViewGroup)findViewById(R.id.group_form_fragments);
		groupFragments.removeAllViews();
		int layoutID = 0;
		try{
			orderInfo = (OrderInfo) getIntent().getSerializableExtra("data");
		}catch(Exception ex){}
			
		// With no order or no type, a new combo-cellphone order is used with the common field
		// layout. Every other branch, default included, also picks a non-zero layout.
		if(orderInfo == null || orderInfo.type == null) {
			if(orderInfo == null) orderInfo = new OrderInfo();
			orderInfo.type = OrderInfo.Type.ComboCellphone;
			layoutID = R.layout.view_order_fields_common;
		}else{
			switch(orderInfo.type){
				case ComboCellphone : 
					layoutID = R.layout.view_order_fields_combo_cellphone;
					break;
				case SoloCellphone : 
					layoutID = R.layout.view_order_fields_solo_cellphone;
					break;
				case Broadband : 
					layoutID = R.layout.view_order_fields_broadband;
					break;
				case Telephone : 
					layoutID = R.layout.view_order_fields_telephone;
					break;
				case SoloCard : 
					layoutID = R.layout.view_order_fields_solo_card;
					break;
				
				default :
					layoutID = R.layout.view_order_fields_common;
					break;
			}
		}
		
		if(layoutID != 0){
			ViewGroup groupFields = (ViewGroup)LayoutInflater.from(this).inflate(layoutID, null);
			int id;
			BaseFormFragment bff;
			formFragments = new ArrayList<BaseFormFragment>();
			// Only direct children of the inflated layout whose id maps to a BaseFormFragment in
			// the fragment manager are kept. Other children are still added to the screen but are
			// never validated or filled.
			for(int i = 0; i < groupFields.getChildCount(); i++){
				id = groupFields.getChildAt(i).getId();
				Fragment frag = getFragmentManager().findFragmentById(id);
				if(frag == null || !(frag instanceof BaseFormFragment))
					continue;
				
				bff = (BaseFormFragment)frag;
				try{
					// Exceptions from setOrderInfo are swallowed, and the fragment is still
					// registered and listened to.
					bff.setOrderInfo(orderInfo);
				}catch(Exception ex){}
				
				bff.setListener(onBaseFormNotify);
				formFragments.add(bff);
			}
			groupFragments.addView(groupFields);
		}
		else
			finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Current form input is copied into orderInfo before the save, so a partly filled order
		// survives leaving the screen.
		for(BaseFormFragment frag : formFragments)
			frag.fillData();
		
		//save the order info into cache unless it was submitted successfully
		if(!submitted)
			OrderInfo.save(this, orderInfo);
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
