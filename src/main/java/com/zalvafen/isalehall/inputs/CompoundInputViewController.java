/*
 * Lets a form input hold a list of packages chosen for a plan and report them as data and as a
 * price. The add button reads the key of a bound plan input from this input's raw definition,
 * finds that controller in the group, and opens a selector dialog for its selected plan item. The
 * chosen list replaces selectedCompounds, and refreshSelectedCompounds rebuilds one row per
 * package. Each row's delete button and price field change that shared list and call
 * notifyPriceChanged. getPrice sums the current prices, and getData writes each price back into
 * its JSON before returning the array.
 */
package com.zalvafen.isalehall.inputs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.Compound;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.CompoundSelectorDialog;

import java.util.ArrayList;
import java.util.List;

import utility.Metrics;

public class CompoundInputViewController extends InputViewController {
	protected CompoundInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}
	
	/**
	 * Holds one row per selected package; refreshSelectedCompounds clears it and fills it again.
	 */
	LinearLayout groupItems;

	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
		View view = inflater.inflate(R.layout.action_input_compound, null);
		
		groupItems = (LinearLayout)view.findViewById(R.id.group_items);
		
		TextView textLabel = (TextView)view.findViewById(R.id.text_label);
		textLabel.setText(inputData.label);
		
		view.findViewById(R.id.btn_add).setOnClickListener(onAddClicked);
		
		return view;
	}

	@Override
	public Object getData() {
		// A null list, meaning nothing has been set or selected yet, yields null rather than an
		// empty array.
		if (selectedCompounds != null) {
			JSONArray array = new JSONArray();
			for(Compound compound : selectedCompounds) {
				// Copies the edited Price into Raw, so the returned array carries the value typed
				// in the row.
				compound.flush();
				array.add(compound.Raw);
			}
			return array;
		}
		else
			return null;
	}

	@Override
	public void setData(Object data) {
		// Expects a JSONArray of package objects; any other value or a bad element throws and is
		// swallowed here, which leaves the previous list and rows untouched.
		try {
			JSONArray jsarr = (JSONArray)data;
			List<Compound> arr = new ArrayList<Compound>();
			for(int i = 0; i < jsarr.size(); i++)
				arr.add(new Compound(jsarr.getJSONObject(i)));
			selectedCompounds = arr;
			refreshSelectedCompounds();
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Shared by the rows, the dialog callback and the getters; null means no selection yet, and
	 * the delete handlers and price watchers change the objects in it directly.
	 */
	List<Compound> selectedCompounds;	
	
	void refreshSelectedCompounds() {
		// Cleared first so that each rebuild replaces the rows instead of appending duplicates.
		groupItems.removeAllViews();
		if (selectedCompounds != null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			for(final Compound compound : selectedCompounds) {
				final View view = inflater.inflate(R.layout.view_compound_item, null);
				TextView textName = (TextView)view.findViewById(R.id.text_name);
				textName.setText(compound.Name);
				
				view.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getContext())
							.setMessage("删除 " + compound.Name + " 吗？")
							.setNegativeButton("取消", null)
							.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removes only this entry and its row, without a full rebuild,
									// then lets listeners recompute the total.
									selectedCompounds.remove(compound);
									groupItems.removeView(view);
									notifyPriceChanged();
								}							
							})
							.show();
					}
				});
				
				EditText editPrice = (EditText)view.findViewById(R.id.edit_price);
				editPrice.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Text that doesn't parse, such as an empty field, throws and is ignored,
						// so Price keeps its last valid value; typing "12.5" sets Price to 12.5
						// and writes it to Raw.
						try {
							compound.Price = Float.parseFloat(s.toString());
							compound.flush();
							notifyPriceChanged();
						}
						catch(Exception ex) {
							
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
					}					
				});
				// Shows the package's price; the watcher above then counts it in the total.
				editPrice.setText(String.format("%.2f", compound.Price));
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Rows are spaced 5dp apart, converted to pixels for the device.
				lp.topMargin = Metrics.dpToPixel(getContext(), 5.0F);
				groupItems.addView(view, lp);
			}
		}
	}
	
	@Override
	public float getPrice() {
		// Sums the current prices, so 12.5 and 30 give 42.5; with no list the total is 0.
		if (selectedCompounds == null)
			return 0;
		float price = 0;
		for(Compound compound : selectedCompounds)
			price += compound.Price;
		return price;
	}

	private View.OnClickListener onAddClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The plan key comes from this input's raw definition; if it is missing or empty, the
			// user is told that no plan input is bound.
			String keyOfPlan = getInputData().raw.getString("plan");
			if (keyOfPlan == null || keyOfPlan.length() == 0) {
				new AlertDialog.Builder(getContext())
					.setMessage("没有设置所绑定到的套餐控件")
					.show();
			}
			else {
				InputViewController inputVC = getGroup().findControllerWithKey(keyOfPlan);
				// Also rejects a null lookup result, because instanceof is false for null.
				if (!(inputVC instanceof PlanInputViewController)) {
					new AlertDialog.Builder(getContext())
						.setMessage("所绑定到的控件不是套餐控件")
						.show();					
				}
				else {
					PlanInputViewController planVC = (PlanInputViewController)inputVC;
					PlanInfo.Item selectedItem = planVC.getSelectedPlanItem();
					// An item with ID 0 is treated as no plan chosen, and the dialog is not
					// opened.
					if (selectedItem.ID == 0) {
						new AlertDialog.Builder(getContext())
							.setMessage("请先选择套餐")
							.show();
					}
					else {
						CompoundSelectorDialog dlg = new CompoundSelectorDialog();
						dlg.setPlanItemID(selectedItem.ID);
						// Passes the current list, which may be null, to the dialog; its callback
						// replaces the list as a whole and rebuilds every row.
						dlg.setSelectedCompounds(selectedCompounds);
						dlg.setOnCompoundSelectedListener(new CompoundSelectorDialog.CompoundSelectedListener() {
							@Override
							public void onCompoundSelected(List<Compound> data) {
								selectedCompounds = data;
								refreshSelectedCompounds();
							}							
						});
						dlg.show(getFragmentManager(), null);
					}
				}
			}
		}		
	};	
}
