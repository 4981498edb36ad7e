/*
 * Lets the user pick a billing option from a server-loaded list and edit its price. If the form
 * data names a plan key, options are loaded for the plan item chosen in the sibling
 * PlanInputViewController with that key, and a plan ID of 0 is sent when there is no key. The plan
 * item used for the last load is remembered, and onGroupDataChanged clears the option once the
 * plan input holds a different item. getData returns the option as JSON with the edited price
 * written back into it.
 */
package com.zalvafen.isalehall.inputs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.BillingOption;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.dlg.MessageDialog;

import java.util.List;

import network.ResultCallback;

@SuppressLint("InflateParams")
public class BillingOptionInputViewController extends InputViewController {


	TextView textContent;
	EditText editPrice;
	/**
	 * Key of the sibling plan input, read from the raw "plan" entry; empty or null means options
	 * load without a plan.
	 */
	String planKey;
	View groupPrice;
	BillingOption selectedOption;
	/**
	 * Plan item used for the last option load, compared in onGroupDataChanged.
	 */
	PlanInfo.Item lastSelectedPlanItem;
	
	TextWatcher onPriceChanged = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Programmatic setText calls in onBillingOptionSelected and onGroupDataChanged also
			// land here, so they notify a price change as well.
			notifyPriceChanged();
		}
	};
	
	protected BillingOptionInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater,
			ActionFormData inputData) {
		View inputView = inflater.inflate(R.layout.action_input_billing_option, null);
		textContent = (TextView)inputView.findViewById(R.id.text_content);
		textContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onContentTextClicked();
			}

		});
		groupPrice = inputView.findViewById(R.id.group_price);
		editPrice = (EditText)inputView.findViewById(R.id.edit_price);
		editPrice.addTextChangedListener(onPriceChanged);
		TextView textLabel = (TextView)inputView.findViewById(R.id.text_label);
		textLabel.setText(getInputData().label);
		planKey = inputData.raw.getString("plan");
		textLabel.setHint(inputData.raw.getString("placeholder"));
		return inputView;
	}

	/**
	 * Each failure is thrown as an Exception with a user-facing message and shown in one alert by
	 * the catch below.
	 */
	private void onContentTextClicked() {
		try{
			if(planKey == null || planKey.length() == 0){
				loadBillingOptions(null);
				return;
			}
			
			InputGroupController group = getGroup();
			if(group == null)throw new Exception("没有为本控件设置控件组");
			InputViewController foundVC = getGroup().findControllerWithKey(planKey);
			if(foundVC == null || !(foundVC instanceof PlanInputViewController)){
				throw new Exception(String.format("本组控件中没有找到以%s为key的PlanInput", planKey));
			}
			PlanInputViewController planVC = (PlanInputViewController)foundVC;
			PlanInfo.Item selectedPlanItem = planVC.getSelectedPlanItem();
			// A plan item with ID 0 counts as no plan chosen, so the user is asked to pick one
			// first.
			if(selectedPlanItem == null || selectedPlanItem.ID == 0){
				new AlertDialog.Builder(getContext())
				.setMessage(String.format("请先在%s中选择套餐", planVC.getInputData().label))
				.setNegativeButton("好", null).show();
				return;
			}else{
				// Recorded before loading, so a later change of plan item can be detected in
				// onGroupDataChanged.
				lastSelectedPlanItem = selectedPlanItem;
				loadBillingOptions(selectedPlanItem);
			}
		}catch(Exception ex){
			new AlertDialog.Builder(getContext())
			.setMessage(ex.getMessage())
			.setNegativeButton("好", null).show();
		}
	}
	
	private void loadBillingOptions(final PlanInfo.Item selectedPlanItem) {
		final LoadingDialog dlg = new LoadingDialog();
		dlg.show(getFragmentManager(), null);
		// The plan ID falls back to 0 when there is no plan item; the loading dialog is dismissed
		// first in the callback, whatever the outcome.
		BillingOption.list(selectedPlanItem == null ? 0 : selectedPlanItem.ID, Account.getCurrentAccount().CompanyID, new ResultCallback<List<BillingOption>>() {
			@Override
			public void onResult(Boolean succeed, String message,
					List<BillingOption> data) {
				dlg.dismiss();
				
				if(succeed){
					onBillingOptionsLoadded(data);
				}else{
					if(message == null) message = "没有可用的支付计划";
					new AlertDialog.Builder(getContext())
					.setMessage(message)
					.show();
				}
			}
		});
	}
	
	private void showBillingOptionDetail(BillingOption option) {
		MessageDialog dlg = new MessageDialog(option.Name, option.Description);
		dlg.show(getFragmentManager(), null);
	}
	
	private void onBillingOptionsLoadded(final List<BillingOption> options) {
		// A null or empty list shows a notice, and no picker opens.
		if(options == null || options.size() == 0){
			new AlertDialog.Builder(getContext())
			.setMessage("没有可选的支付计划")
			.setNegativeButton("好", null)
			.show();
			return;
		}
		
		ListAdapter alertListAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Views may be recycled, so the description button's listener is set again on each
				// call to point at the option at this position.
				final BillingOption option = options.get(position);
				if(view == null){
					view = LayoutInflater.from(getContext())
							.inflate(R.layout.view_text_with_question_button, null);
				}
				
				view.findViewById(R.id.btn_description).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showBillingOptionDetail(option);
					}

				});
				TextView textContent = (TextView)view.findViewById(R.id.text_content);
				textContent.setText(option.Name);
				
				return view;
			}
			
			@Override
			public long getItemId(int position) {
				return options.get(position).ID;
			}
			
			@Override
			public Object getItem(int position) {
				return options;
			}
			
			@Override
			public int getCount() {
				return options.size();
			}
		};
		
		
		new AlertDialog.Builder(getContext())
		.setAdapter(alertListAdapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's index into options.
				onBillingOptionSelected(options.get(which));
			}
			
		})
		.setNegativeButton("取消", null)
		.show();
		
		
	}
	
	/**
	 * A null option hides the price row, while a real one shows it with the price at two decimals,
	 * for example 12.5 becomes "12.50"; that setText also fires the price watcher.
	 */
	private void onBillingOptionSelected(BillingOption option) {
		selectedOption = option;
		if(selectedOption != null){
			textContent.setText(selectedOption.Name);
			groupPrice.setVisibility(View.VISIBLE);
			editPrice.setText(String.format("%.2f", selectedOption.Price));
		}else{
			textContent.setText(null);
			groupPrice.setVisibility(View.GONE);
		}
	}
	
	@Override
	public Object getData() {
		if(selectedOption == null) return null;
		// The edited price replaces the loaded one before serialising, so the JSON carries what
		// the user typed.
		selectedOption.Price = getPrice();
		return selectedOption.toJson();
	}

	@Override
	public void setData(Object data) {
		// Null and non-JSONObject data both clear the selection.
		if(data != null){
			if(data instanceof JSONObject){
				onBillingOptionSelected(new BillingOption((JSONObject)data));
			}else{
				onBillingOptionSelected(null);
			}
		}else{
			onBillingOptionSelected(null);
		}
		
	}
	
	
	@Override
	public float getPrice() {
		// Empty or unparsable text gives 0, for example "" or "abc" gives 0, while "8.50" gives
		// 8.5.
		float f = 0;
		try{
			f = Float.parseFloat(editPrice.getText().toString());
		}catch(Exception ex){
			
		}
		return f;
	}
	
	@Override
	protected void onGroupDataChanged() {
		// Without a plan key, or when the key does not lead to a PlanInputViewController, nothing
		// is cleared.
		if(planKey != null && planKey.length() > 0){
			InputViewController foundVC = getGroup().findControllerWithKey(planKey);
			if(foundVC != null && (foundVC instanceof PlanInputViewController)){
				PlanInputViewController planVC = (PlanInputViewController)foundVC;
				PlanInfo.Item selectedPlanItem = planVC.getSelectedPlanItem();
				// Reference comparison: a different item object clears the option even if its ID
				// is the same. Clearing the price text also takes it out of the total.
				if(selectedPlanItem != lastSelectedPlanItem){
					selectedOption = null;
					textContent.setText(null);
					groupPrice.setVisibility(View.GONE);
					editPrice.setText(null);
				}
			}
		}
	}
}
