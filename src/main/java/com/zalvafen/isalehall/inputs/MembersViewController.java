/*
 * Manages a form input where the user builds a list of phone-number entries, each shown as a
 * removable row with a number field and a UIM field. Rows come from three paths: numbers picked in
 * LoadMemberDialog, a blank entry from the virtual-number button, or a JSON array passed to
 * setData. The teldata list is the shared state. Row listeners write edits back into its TelData
 * objects, and each row is tagged with its TelData so scanUIM can find it. getData serializes the
 * list and checkDataError validates it. onCreateView must run before any row is added, because it
 * creates the row container and reads the UIM flag.
 */
package com.zalvafen.isalehall.inputs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.TelData;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.LoadMemberDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MembersViewController extends InputViewController {

	/**
	 * Entries in the order they were added, each paired with one row in groupSelectedNumbers; a
	 * row's close button removes both the entry and its row.
	 */
	List<TelData> teldata = new ArrayList<TelData>();

	TextView textLabel;
	TextView teltext;

	ViewGroup groupSelectedNumbers;
	ActionFormData inputData;
	/**
	 * Kept so onMemberNumbersSelected can dismiss the dialog that delivered the selection.
	 */
	LoadMemberDialog dlg;
	EditText virtualEdit;

	public MembersViewController(Context context, ActionFormData input) {
		super(context, input);

		this.inputData = input;
	}

	/**
	 * Read only by uiRefreshNumbers, so rows built by setData show the UIM field whatever this
	 * holds.
	 */
	boolean isShowingUIM;

	@Override
	protected View onCreateView(LayoutInflater inflater, final ActionFormData inputData) {
		View cv = inflater.inflate(R.layout.action_input_number, null);
		textLabel = (TextView) cv.findViewById(R.id.text_label);
		textLabel.setText(inputData.label);

		// Only the exact string "true" shows the UIM field on each row; a missing key hides it.
		isShowingUIM = "true".equals(inputData.raw.getString("isShowUim"));

		groupSelectedNumbers = (ViewGroup) cv.findViewById(R.id.group_selected_numbers);
		cv.findViewById(R.id.btn_select_number).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fresh dialog on each tap; its CRM request is passed through to this
				// controller's listener.
				dlg = new LoadMemberDialog();
				dlg.setListener(new LoadMemberDialog.Listener() {

					@Override
					public void onDataSelected(Set<TelData> data) {
						onMemberNumbersSelected(data);
					}

					@Override
					public CRMInfo onRequestCRMInfo() {
						return getListener().onRequestCRMInfo();
					}
				});
				dlg.show(getFragmentManager(), null);
			}
		});
		cv.findViewById(R.id.btn_select_virtual_number).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new TelData whose number is filled in by the user in its row rather than
				// picked from the dialog.
				final TelData number = new TelData();
				teldata.add(number);
				uiRefreshNumbers(number);
			}
		});
		return cv;
	}

	/**
	 * Appends and draws each picked number in the set's iteration order, then closes the dialog;
	 * an empty set leaves the dialog open and shows a prompt instead.
	 */
	private void onMemberNumbersSelected(Set<TelData> data) {
		if (data.size() != 0) {
			for (TelData number : data) {
				teldata.add(number);
				uiRefreshNumbers(number);
			}
			dlg.dismiss();
		} else {
			new AlertDialog.Builder(getContext()).setMessage("请选择号码！").show();
		}
	}

	/**
	 * Lists every current entry as "name, area code, number, status", with all boxes unchecked at
	 * start and the checked state tracked in status by index.
	 */
	private void loadMemberDialog() {
		String[] items = new String[teldata.size()];
		final boolean[] status = new boolean[teldata.size()];
		for (int i = 0; i < teldata.size(); i++) {
			items[i] = teldata.get(i).subProdname + "    " + teldata.get(i).areaCode + "    "
					+ teldata.get(i).subProdAccNbr + "    " + teldata.get(i).statusName;
			status[i] = false;

		}

		new AlertDialog.Builder(getContext())
				.setTitle("号码框")
				.setMultiChoiceItems(items, status, new DialogInterface.OnMultiChoiceClickListener() {

					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						status[which] = isChecked;
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < teldata.size(); i++) {
							if (status[i] == true) {
								final TelData number = teldata.get(i);
								teldata.add(number);
								uiRefreshNumbers(number);
							}
						}
					}
				}).setNegativeButton("取消", null).show();

	}

	/**
	 * Callers add the entry to teldata first, so the size check normally passes; with an empty
	 * list every row is cleared instead. An entry with a subProdAccNbr shows it as fixed text and
	 * hides text_prefund, while one without shows the editable number field and hides
	 * btn_change_prefund.
	 */
	void uiRefreshNumbers(final TelData number) {
		if (teldata != null && teldata.size() != 0) {
			final View subview = getLayoutInflater().inflate(R.layout.view_selected_number, null);
			// lets scanUIM find this row
			subview.setTag(number);
			EditText editUIM = (EditText) subview.findViewById(R.id.edit_uim);
			EditText editNumber = (EditText) subview.findViewById(R.id.text_virtual_number);
			RelativeLayout viewuim = (RelativeLayout) subview.findViewById(R.id.view_uim);

			if (!isShowingUIM)
				viewuim.setVisibility(View.GONE);

			// Attached before the setText below, so that call also runs the watcher; a null UIM is
			// shown as empty text and stored back as "".
			editUIM.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					number.UIM = s.toString();
				}
			});
			editUIM.setText(number.UIM);
			if (number.subProdAccNbr == null) {
				subview.findViewById(R.id.text_virtual_number).setVisibility(View.VISIBLE);
				subview.findViewById(R.id.btn_change_prefund).setVisibility(View.GONE);
			} else {
				TextView textNumber = (TextView) subview.findViewById(R.id.text_number);
				textNumber.setText(number.subProdAccNbr);
				subview.findViewById(R.id.text_prefund).setVisibility(View.GONE);
			}

			// Attached before the setText below, so a null subProdAccNbr becomes "", which
			// checkDataError then rejects through its length check.
			editNumber.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					number.subProdAccNbr = s.toString();
				}
			});
			editNumber.setText(number.subProdAccNbr);
			subview.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Drops the entry and its row together, so getData no longer sees it.
					teldata.remove(number);
					groupSelectedNumbers.removeView(subview);
				}
			});
			subview.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					scanUIM(number);
				}
			});

			groupSelectedNumbers.addView(subview);
		} else {
			groupSelectedNumbers.removeAllViews();
		}
	}

	/**
	 * The row is looked up by its tag only when the result arrives, so if the row was closed while
	 * the scanner was open, the result is ignored.
	 */
	void scanUIM(final TelData number) {
		new BarcodeScannerDialog(new BarcodeScannerDialog.OnScanResultListener() {

			@Override
			public void onScanResult(String data) {

				View view = groupSelectedNumbers.findViewWithTag(number);
				if (view != null) {
					EditText editUIM = (EditText) view.findViewById(R.id.edit_uim);
					editUIM.setText(data);
					number.UIM = data;
				}
			}
		}).show(getFragmentManager(), null);
	}

	@Override
	public Object getData() {
		// One element per entry via ToJson, in list order; an empty list yields an empty array.
		JSONArray jsarr = new JSONArray();
		for (TelData number : teldata) {
			jsarr.add(number.ToJson());
		}
		return jsarr;
	}

	@Override
	public String checkDataError(InputGroupController igc) {
		// Only required inputs are checked. An empty list fails, and so does any entry with a null
		// or empty subProdAccNbr.
		if (getInputData().required) {
			if (teldata.isEmpty())
				return "请选择号码";
			for (TelData number : teldata) {
				if (number.subProdAccNbr == null || number.subProdAccNbr.length() == 0)
					return "请选择号码";
			}
			// A null result means the input passes.
			return null;
		}
		return null;
	}

	@Override
	public void setData(Object data) {
		// Null or any non-array value leaves the current rows and entries untouched; an array
		// replaces all of them.
		if (data == null) {
			return;
		}
		if (data instanceof JSONArray) {
			JSONArray jsarr = (JSONArray) data;
			groupSelectedNumbers.removeAllViews();
			teldata.clear();
			for (int i = 0; i < jsarr.size(); i++) {
				// A failure while handling one element skips the rest of that element's setup and
				// moves on to the next.
				try {
					JSONObject jsob = (JSONObject) jsarr.get(i);
					final TelData number = new TelData(jsob);
					teldata.add(number);
					final View subview = getLayoutInflater().inflate(R.layout.view_selected_number, null);
					// lets scanUIM find this row
					subview.setTag(number);

					// Rows built here always use the editable number field and hide the fixed
					// number text, whether or not AccountNumber holds a value.
					subview.findViewById(R.id.text_number).setVisibility(View.GONE);
					EditText editUIM = (EditText) subview.findViewById(R.id.edit_uim);
					EditText editNumber = (EditText) subview.findViewById(R.id.text_virtual_number);
					editUIM.setHint("输入UIM卡号");

					subview.findViewById(R.id.text_virtual_number).setVisibility(View.VISIBLE);
					subview.findViewById(R.id.btn_change_prefund).setVisibility(View.GONE);
					// Shown values come from the raw JSON keys AccountNumber and UimCode, not from
					// TelData fields.
					editNumber.setText(jsob.getString("AccountNumber"));
					editUIM.setText(jsob.getString("UimCode"));

					groupSelectedNumbers.addView(subview);

					subview.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							teldata.remove(number);
							groupSelectedNumbers.removeView(subview);
						}
					});
					subview.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							scanUIM(number);
						}
					});
					// Added after the initial setText calls, so loading writes nothing back; later
					// edits are stored in number.raw under the same keys they were read from.
					editUIM.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							number.raw.put("UimCode", s.toString());
						}
					});
					editNumber.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							number.raw.put("AccountNumber", s.toString());
						}
					});
				} catch (Exception e) {
				}
			}
		}
	}
}
