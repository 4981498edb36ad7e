/*
 * Provides a form input for choosing a plan and one of its items through PlanListDialog, and shows
 * the chosen item's name. The listener stores the pair in selectedPlan and selectedPlanItem and
 * calls notifyDataChanged. getData, checkDataError and the getters all read those two fields.
 * setData fills the same objects in place from a flat JSON record instead of replacing them.
 */
package com.zalvafen.isalehall.inputs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;

public class PlanInputViewController extends InputViewController {

	public PlanInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}
	
	TextView textPlanName;
	TextView textLabel;
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
		View inputView = inflater.inflate(R.layout.action_input_plan, null);
		textPlanName = (TextView) inputView.findViewById(R.id.text_plan_title);
		textLabel = (TextView) inputView.findViewById(R.id.text_lable);
		textLabel.setText(inputData.label);
		
		inputView.findViewById(R.id.btn_select_plan).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PlanListDialog dlg = new PlanListDialog(onPlanSelected);
				dlg.show(getFragmentManager(), null);
			}
		});
		
		return inputView;
	}
	
	/**
	 * A null item clears the shown name, and it makes checkDataError fail when the input is
	 * required.
	 */
	PlanListDialog.OnPlanAndItemSelectedListener onPlanSelected = new PlanListDialog.OnPlanAndItemSelectedListener() {
		
		@Override
		public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item) {
			PlanInputViewController.this.selectedPlan = plan;
			PlanInputViewController.this.selectedPlanItem = item;
			
			if ( item != null )
				textPlanName.setText(item.Name);
			else textPlanName.setText(null);
			
			notifyDataChanged();
		}
	};
	
	/**
	 * Both start as empty objects so that setData can write fields into them.
	 */
	PlanInfo selectedPlan = new PlanInfo();
	PlanInfo.Item selectedPlanItem = new PlanInfo.Item();

	@Override
	public Object getData() {
		JSONObject jsobj = new JSONObject();
		jsobj.put("plan", selectedPlan);
		jsobj.put("item", selectedPlanItem);
		return jsobj;
	}
	
	public PlanInfo getSelectedPlan() {
		return this.selectedPlan;
	}
	
	public PlanInfo.Item getSelectedPlanItem() {
		return this.selectedPlanItem;
	}
	

	@Override
	public String checkDataError(InputGroupController group) {
		if ( getInputData().required ) {
			// Fails for a null item, as the dialog can deliver, or for an item without a Name.
			if ( selectedPlanItem == null || selectedPlanItem.Name == null )
				return "请选择套餐";
		}
		
		return null;
	}
	
	@Override
	public void setData(Object data) {
		if ( data != null && data instanceof JSONObject ) {
			JSONObject jsobj = (JSONObject) data;
			try {
				// fastjson's getIntValue gives 0 for a missing key.
				selectedPlan.ID = jsobj.getIntValue("PlanID");
				selectedPlanItem.ID = jsobj.getIntValue("PlanItemID");
				selectedPlanItem.Name = jsobj.getString("PlanItemName");
				selectedPlan.Name = jsobj.getString("PlanName");
				
				// 1 maps to CRM3G and 2 to CRM4G. Any other value, including the 0 from a missing
				// key, maps to All.
				switch (jsobj.getIntValue("PlanType")) {
				case 1:
					selectedPlan.Type = NumberInfo.PlanType.CRM3G;
					break;
				case 2:
					selectedPlan.Type = NumberInfo.PlanType.CRM4G;
					break;
				default:
					selectedPlan.Type = NumberInfo.PlanType.All;
					break;
				}
				
				// A missing PlanItemName shows as empty text. Unlike the dialog listener, this
				// path sends no data-change notification.
				textPlanName.setText(jsobj.getString("PlanItemName")==null?"":jsobj.getString("PlanItemName"));
			} catch ( Exception ex) {
		
			}
		}
	}

}
