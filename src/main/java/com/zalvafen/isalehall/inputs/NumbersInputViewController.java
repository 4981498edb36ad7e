/*
 * Builds a form input where the user picks pool numbers from a list dialog or adds blank rows to
 * type a number in. Each row then lets the user enter or scan a UIM code, change the prefund and
 * remove the row. selectedNumbers is the model, and groupSelectedNumbers holds one row view per
 * entry, found again through a view tag that is the NumberInfo itself, so the two must change
 * together. getData, getPrice and checkDataError all read selectedNumbers, and price changes are
 * announced through notifyPriceChanged. setData replaces the list with rows rebuilt from JSON,
 * which keep their values in Raw rather than in Phone and Prefund.
 */
package com.zalvafen.isalehall.inputs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

import utility.Metrics;

/**
 * Input that collects a list of phone numbers for a form; its price is the sum of each number's
 * Prefund, or of Raw's "Price" for the rows restored by setData.
 */
public class NumbersInputViewController extends InputViewController {

	public NumbersInputViewController(Context context, ActionFormData inputData) {
		super(context, inputData);
	}
	
	/**
	 * Holds the per-number rows. Each child is tagged with its NumberInfo so that findViewWithTag
	 * can locate it later.
	 */
	ViewGroup groupSelectedNumbers;
	TextView textLabel;
	EditText virtualEdit;
	View inputView;

	@Override
	protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
		// Inflates the layout and wires both buttons. numberType and planType are read from the
		// form's raw config at the end, before either button can be pressed, so the list dialog
		// always gets them.
		inputView = inflater.inflate(R.layout.action_input_number, null);
		textLabel = (TextView) inputView.findViewById(R.id.text_label);
		textLabel.setText(inputData.label);
		groupSelectedNumbers = (ViewGroup) inputView.findViewById(R.id.group_selected_numbers);
		inputView.findViewById(R.id.btn_select_number).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is filtered by numberType and planType and reports the user's picks
				// through onNumberSelected.
				NumberListDialog dlg = new NumberListDialog(numberType, onNumberSelected);
				dlg.selLimitedPlanType(planType);
				dlg.show(getFragmentManager(), null);
			}
		});
		
		inputView.findViewById(R.id.btn_select_virtual_number).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A blank NumberInfo has a null Phone, which makes uiRefreshNumbers show the
				// editable virtual-number field instead of a fixed number.
				NumberInfo number = new NumberInfo();
				selectedNumbers.add(number);
				uiRefreshNumbers(number);
			}
		});
		
		numberType = inputData.raw.getIntValue("numberType");
		// A missing or zero numberType falls back to 1.
		if ( numberType == 0 ) numberType = 1;
		planType = stringToPlanType(inputData.raw.getString("planType"));
		
		return inputView;
	}
	
	/**
	 * Maps the config text to a plan type: "3G" gives CRM3G and "4G" gives CRM4G. Null or any
	 * other text, including lowercase "4g", gives All.
	 */
	static NumberInfo.PlanType stringToPlanType(String str) {
		if ( str == null ) 
			return NumberInfo.PlanType.All;
		
		if ( str.equals("3G") )
			return NumberInfo.PlanType.CRM3G;
		if ( str.equals("4G") )
			return NumberInfo.PlanType.CRM4G;
		
		return NumberInfo.PlanType.All;
	}

	int numberType;
	NumberInfo.PlanType planType;
	
	/**
	 * Model for the rows. Every entry added here needs a row built by uiRefreshNumbers or setData,
	 * because the scan, prefund and close handlers find their row by this object.
	 */
	List<NumberInfo> selectedNumbers = new ArrayList<NumberInfo>();
	NumberListDialog.OnNumberSelectedListener onNumberSelected = new NumberListDialog.OnNumberSelectedListener() {
		
		@Override
		public void onNumberSelected(List<NumberInfo> result) {
			// Each picked number gets its own row, then a single price notification covers the
			// whole batch.
			for ( NumberInfo number : result ) {
				selectedNumbers.add(number);
				uiRefreshNumbers(number);
			}
			
			notifyPriceChanged();
		}
	};
	
	/**
	 * Builds the row for one number, or reuses it if one is already tagged with it. If the list is
	 * empty it clears all rows instead, so it must be called after the number has been added.
	 */
	void uiRefreshNumbers(final NumberInfo number) {
		LayoutInflater li = getLayoutInflater();
		
		if ( selectedNumbers == null || selectedNumbers.size() == 0 ) {
			groupSelectedNumbers.removeAllViews();
			return;
		}
		
		// Reuse the row already tagged with this number, otherwise add a new one
		View view = groupSelectedNumbers.findViewWithTag(number);
		if ( view == null ) {
			view = li.inflate(R.layout.view_selected_number, null);
			view.setTag(number);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Leaves a 10 dp gap below each row.
			lp.bottomMargin = Metrics.dpToPixel(getContext(), 10);
			groupSelectedNumbers.addView(view, lp);
		}
		
		EditText editUIM = (EditText) view.findViewById(R.id.edit_uim);
		// The watcher writes typed UIM text straight into the model, so no separate save step is
		// needed.
		editUIM.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				number.UIM = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editUIM.setText(number.UIM);
		
		// A null Phone marks a typed row. The editable number field is shown and the prefund
		// button is hidden, so such a row keeps its current Prefund.
		if ( number.Phone == null ) {
			view.findViewById(R.id.text_virtual_number).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_change_prefund).setVisibility(View.GONE);
		} else {
			TextView textNumber = (TextView) view.findViewById(R.id.text_number);
			textNumber.setText(NumberInfo.formatCellphoneNumber(number.Phone));
			
			// A zero prefund leaves the prefund label as the layout defines it.
			if ( number.Prefund != 0f ) {
				// Two decimals are shown, so a Prefund of 50 renders as 50.00.
				String prefundStr = String.format("预存 ¥%.2f", number.Prefund);
				TextView textPrefund = (TextView) view.findViewById(R.id.text_prefund);
				textPrefund.setText(prefundStr);
			}
		}
		
		EditText editNumber = (EditText) view.findViewById(R.id.text_virtual_number);
		// Typing into the virtual field fills Phone, which checkDataError later tests for
		// emptiness.
		editNumber.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				number.Phone = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editNumber.setText(number.Phone);
		
		view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deselectNumber(number);
			}
		});
		view.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scanUIM(number);
			}
		});
		view.findViewById(R.id.btn_change_prefund).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePrefund(number);
			}
		});
	}
	
	/**
	 * Opens the scanner. The result is written both to the row's UIM field, found by tag, and to
	 * the model.
	 */
	void scanUIM(final NumberInfo number) {
		BarcodeScannerDialog scanner = new BarcodeScannerDialog(new BarcodeScannerDialog.OnScanResultListener() {
			
			@Override
			public void onScanResult(String result) {
				EditText editUIM = (EditText) groupSelectedNumbers.findViewWithTag(number).findViewById(R.id.edit_uim);
				editUIM.setText(result);
				number.UIM = result;
			}
		});
		scanner.show(getFragmentManager(), null);
	}
	
	/**
	 * Edits a picked number's prefund in a dialog that is prefilled with the current value to two
	 * decimals.
	 */
	void changePrefund(final NumberInfo number) {
		final EditText editPrefund = new EditText(getContext());
		editPrefund.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editPrefund.setText(String.format("%.2f", number.Prefund));
		editPrefund.setHint("输入预存款");
		editPrefund.setBackgroundResource(R.drawable.group_roundrect_white);
		FrameLayout fml = new FrameLayout(getContext());
		int dp10 = Metrics.dpToPixel(getContext(), 10);
		fml.setPadding(dp10, dp10, dp10, dp10);
		fml.addView(editPrefund);
		
		new AlertDialog.Builder(getContext())
			.setTitle("更改预存款")
			.setView(fml)
			.setNegativeButton("取消", null)
			.setPositiveButton("好", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Text that does not parse as a float leaves this at 0, so the number's
					// prefund becomes 0.
					float prefund = 0;
					try {
						prefund = Float.parseFloat(editPrefund.getText().toString());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					number.Prefund = prefund;
					// The model is updated before the notification so that getPrice sees the new
					// value.
					notifyPriceChanged();
					
					TextView textPrefund = (TextView) groupSelectedNumbers.findViewWithTag(number).findViewById(R.id.text_prefund);
					textPrefund.setText(String.format("预存 ¥%.2f", prefund));
				}
			})
			.show();
	}
	
	/**
	 * Numbers from the pool (with a Phone and Raw) are released on the server first; the close
	 * button is hidden and a spinner shown until the reply.
	 */
	void deselectNumber(final NumberInfo number) {
		final View view = groupSelectedNumbers.findViewWithTag(number);
		if ( view != null ) {
			view.findViewById(R.id.btn_close).setVisibility(View.GONE);
			view.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
			
			if ( number.Phone != null && number.Raw != null ) {
				// Release the number on the server before removing it locally
				NumberInfo.unlock(Account.getCurrentAccount().CompanyID, number.Phone, new ResultCallback<Object>() {

					@Override
					public void onResult(Boolean succeed, String message, Object data) {
						// The close button comes back whether or not the unlock worked. On failure
						// the row and the entry both stay.
						view.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
						view.findViewById(R.id.progress_loading).setVisibility(View.GONE);
						
						if ( succeed ) {
							selectedNumbers.remove(number);
							groupSelectedNumbers.removeView(view);
							
							notifyPriceChanged();
						}
					}
				});
				
			} else {
				// Typed numbers, never locked, are removed locally, with no server call and no price
				// notification.
				selectedNumbers.remove(number);
				groupSelectedNumbers.removeView(view);
			}
		}
	}

	@Override
	public Object getData() {
		// Serializes each entry with toJSON in list order. An empty list gives an empty array.
		JSONArray jsarr = new JSONArray();
		for ( NumberInfo number : selectedNumbers )
			jsarr.add(number.toJSON());
		return jsarr;
	}

	@Override
	public float getPrice() {
		// Sum of prefunds, e.g. 50 and 100 give 150. Restored rows (no Phone, a Raw) count Raw's price.
		float total = 0;
		for ( NumberInfo number : selectedNumbers )
			total += number.Phone == null && number.Raw != null ? number.Raw.getFloatValue("Price") : number.Prefund;
		return total;
	}

	@Override
	public String checkDataError(InputGroupController group) {
		// Only checked when the input is required; an empty list fails, and so does any entry
		// without a number (an empty Phone, or for restored rows an empty Raw "AccountNumber").
		if ( getInputData().required ) {
			if ( selectedNumbers.isEmpty() )
				return "请选择号码";
			for ( NumberInfo number : selectedNumbers ) {
				String phone = number.Phone == null && number.Raw != null ? number.Raw.getString("AccountNumber") : number.Phone;
				if ( phone == null || phone.length() == 0 )
					return "请选择号码";
			}
		}
		
		return null;
	}

	@Override
	public void setData(Object data) {
		// Anything that is not a JSONArray, including null, returns at once and leaves the current
		// rows untouched.
		if ( data == null || !(data instanceof JSONArray))
			return;

		JSONArray jsarr = (JSONArray) data;
		// Existing rows and entries are cleared first, so setData replaces the list rather than
		// appending to it.
		groupSelectedNumbers.removeAllViews();
		selectedNumbers.clear();

		for (int i = 0; i < jsarr.size(); ++i) {
			try {
				// Each restored entry keeps a null Phone and its JSON in Raw. This is how getPrice
				// and checkDataError tell it apart from a picked number.
				final NumberInfo number = new NumberInfo();
				selectedNumbers.add(number);

				final JSONObject jsob = (JSONObject) jsarr.get(i);
				number.Raw = jsob;

				final View subview = getLayoutInflater().inflate(R.layout.view_selected_number, null);
				subview.setTag(number);
				final EditText editUIM = (EditText) subview.findViewById(R.id.edit_uim);
				final TextView textPrefund = (TextView) subview.findViewById(R.id.text_prefund);
				final TextView textNumber = (TextView) subview.findViewById(R.id.text_number);

				textPrefund.setText("预存：" + jsob.getString("Price"));
				editUIM.setHint("输入UIM卡号");
				// The virtual-number field is hidden because the number shown comes from
				// AccountNumber.
				subview.findViewById(R.id.text_virtual_number).setVisibility(View.GONE);
				textNumber.setText(jsob.getString("AccountNumber"));
				editUIM.setText(jsob.getString("UimCode"));

				// No layout params are given here, so these rows do not get the 10 dp bottom
				// margin that uiRefreshNumbers sets.
				groupSelectedNumbers.addView(subview);

				// Removal here is local only: no unlock call, then a price notification.
				subview.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								selectedNumbers.remove(number);
								groupSelectedNumbers.removeView(subview);
								notifyPriceChanged();
							}
						});

				// Scanning reuses scanUIM, which sets number.UIM. Its setText also fires the
				// watcher below, which copies the text into Raw "UimCode".
				subview.findViewById(R.id.btn_scan).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								scanUIM(number);
							}
						});

				subview.findViewById(R.id.btn_change_prefund).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final EditText editPrefund = new EditText(getContext());
								editPrefund.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
								// The dialog is prefilled from Raw "Price", the value that
								// getPrice sums for this row.
								editPrefund.setText(jsob.getString("Price"));
								editPrefund.setHint("请输入成交价");
								editPrefund.setBackgroundResource(R.drawable.group_roundrect_white);
								FrameLayout fml = new FrameLayout(getContext());
								int dp10 = Metrics.dpToPixel(getContext(), 10);
								fml.setPadding(dp10, dp10, dp10, dp10);
								fml.addView(editPrefund);

								new AlertDialog.Builder(getContext())
										.setTitle("更改商品成交价")
										.setView(fml)
										.setNegativeButton("取消", null)
										.setPositiveButton("好", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														float prefund = 0;
														try {
															prefund = Float.parseFloat(editPrefund.getText().toString());

															// Only a parsed value is stored and announced. On a
															// parse error, Raw keeps its old Price.
															number.Raw.put("Price", prefund);
															notifyPriceChanged();
														} catch (Exception ex) {
															ex.printStackTrace();
														}

														textPrefund.setText(String.format("预存：%.2f", prefund));
													}
												}).show();
							}
						});

				editUIM.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Keeps Raw "UimCode" in step with the field on every edit.
						number.Raw.put("UimCode", s.toString());
					}
				});
				
			} catch ( Exception ex ) {
				
			}
		}

	}
}
