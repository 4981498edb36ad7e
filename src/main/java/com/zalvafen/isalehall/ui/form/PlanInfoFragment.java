/*
 * Edits the plan part of an order: the selected numbers, the plan, the install address and the
 * install date and time, all stored in the OrderInfo that getOrderInfo returns. Click handlers
 * open picker dialogs, and their listeners change that OrderInfo and then call
 * notifyOrderInfoChanged. refresh reads the OrderInfo back into the views through
 * uiRefreshNumbers, uiRefreshPlan and uiRefreshAddress. Number rows are inflated on demand and
 * reused by tag, and each row has buttons that release the number on the server, scan a UIM code
 * or change the prefund. The install date and the install time share one Date field, and each
 * picker replaces only its own part of it.
 */
package com.zalvafen.isalehall.ui.form;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import network.ResultCallback;

import utility.Metrics;

public class PlanInfoFragment extends BaseFormFragment {

	/**
	 * These views are looked up in onCreateView and stay null until then, so the handlers and
	 * refresh methods that use them need the view to be created first.
	 */
	TextView textPlanName;
	TextView editAddressName;
	TextView textInstallDate;
	TextView textInstallTime;

	/**
	 * Adds a NumberInfo with no Phone. uiRefreshNumbers shows such a row with the virtual label
	 * and without the prefund button, and closing it removes the row without a server call.
	 */
	View.OnClickListener onSelectVirtualNumberClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NumberInfo number = new NumberInfo();
			OrderInfo orderInfo = getOrderInfo();
			if (orderInfo.numbers == null)
				orderInfo.numbers = new ArrayList<NumberInfo>();
			orderInfo.numbers.add(number);
			notifyOrderInfoChanged();
		}
	};

	View.OnClickListener onSelectNumberClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 1: number with UIM card, 2: number only (telephone orders)
			int numberType = 1;
			if (getOrderInfo().type == OrderInfo.Type.Telephone) {
				numberType = 2;
			}
			// Numbers picked in this dialog come back through onNumberSelected.
			NumberListDialog dlg = new NumberListDialog(numberType, onNumberSelected);
			OrderInfo orderInfo = getOrderInfo();
			if (orderInfo.planItem != null) {
				dlg.selLimitedPlanType(orderInfo.planItem.Type);
			}
			dlg.show(getFragmentManager(), null);
		}
	};

	ViewGroup groupSelectedNumbers;

	/**
	 * Merges the picked numbers into the order and skips any number already present by equals, so
	 * picking the same number twice leaves one entry. The list is created the first time it is
	 * needed.
	 */
	NumberListDialog.OnNumberSelectedListener onNumberSelected = new NumberListDialog.OnNumberSelectedListener() {
		@Override
		public void onNumberSelected(List<NumberInfo> result) {
			OrderInfo orderInfo = getOrderInfo();
			if (orderInfo.numbers == null)
				orderInfo.numbers = new ArrayList<NumberInfo>();
			for (NumberInfo number : result) {
				if (!orderInfo.numbers.contains(number))
					orderInfo.numbers.add(number);
			}
			notifyOrderInfoChanged();
		}
	};

	View.OnClickListener onSelectPlanClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PlanListDialog dlg = new PlanListDialog(onPlanSelected);
			dlg.show(getFragmentManager(), null);
		}
	};

	View.OnClickListener onSelectAddressClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AddressListDialog dlg = new AddressListDialog(onAddressSelected);
			dlg.show(getFragmentManager(), null);
		}
	};

	AddressListDialog.Listener onAddressSelected = new AddressListDialog.Listener() {
		@Override
		public void onAddressSelected(Address.Area city, Address.Area area, Address address, String keywords) {
			// setText runs the watcher added in onCreateView first, which can put a title-only
			// Address into order.address. The assignment below then overwrites it with the picked
			// address.
			editAddressName.setText(address.Title);
			OrderInfo orderInfo = getOrderInfo();
			orderInfo.city = city;
			orderInfo.area = area;
			orderInfo.address = address;
			notifyOrderInfoChanged();
		}
	};

	View.OnClickListener onInstallDateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker opens at the stored install date, or at today when no date is set.
			Calendar cale = Calendar.getInstance();
			OrderInfo order = getOrderInfo();
			if (order.installDate != null)
				cale.setTime(order.installDate);
			DatePickerDialog dlg = new DatePickerDialog(getActivity(), onInstallDateSelected, cale.get(Calendar.YEAR), cale.get(Calendar.MONTH), cale.get(Calendar.DAY_OF_MONTH));
			dlg.show();
		}
	};

	DatePickerDialog.OnDateSetListener onInstallDateSelected = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			OrderInfo order = getOrderInfo();
			Calendar cale = Calendar.getInstance();
			if (order.installDate != null)
				cale.setTime(order.installDate);
			cale.set(Calendar.YEAR, year);
			cale.set(Calendar.MONTH, monthOfYear);
			cale.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			order.installDate = cale.getTime();
			// Shows year, month and day, with month and day not zero-padded. The time label is
			// left unchanged.
			textInstallDate.setText(new SimpleDateFormat("yyyy年M月d日").format(order.installDate));
		}
	};

	View.OnClickListener onInstallTimeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Calendar cale = Calendar.getInstance();
			OrderInfo order = getOrderInfo();
			if (order.installDate != null)
				cale.setTime(order.installDate);
			// The last argument selects the 24-hour picker, which matches the HH:mm label set in
			// onInstallTimeSelected.
			TimePickerDialog dlg = new TimePickerDialog(getActivity(), onInstallTimeSelected, cale.get(Calendar.HOUR_OF_DAY), cale.get(Calendar.MINUTE), true);
			dlg.show();
		}
	};

	TimePickerDialog.OnTimeSetListener onInstallTimeSelected = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			OrderInfo order = getOrderInfo();
			Calendar cale = Calendar.getInstance();
			if (order.installDate != null)
				cale.setTime(order.installDate);
			cale.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cale.set(Calendar.MINUTE, minute);
			order.installDate = cale.getTime();
			textInstallTime.setText(new SimpleDateFormat("HH:mm").format(order.installDate));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.form_plan, null);
		view.findViewById(R.id.btn_select_number).setOnClickListener(onSelectNumberClick);
		view.findViewById(R.id.btn_select_virtual_number).setOnClickListener(onSelectVirtualNumberClick);
		view.findViewById(R.id.btn_select_plan).setOnClickListener(onSelectPlanClick);
		view.findViewById(R.id.btn_select_address).setOnClickListener(onSelectAddressClick);
		textInstallDate = (TextView) view.findViewById(R.id.text_install_date);
		textInstallTime = (TextView) view.findViewById(R.id.text_install_time);
		textInstallDate.setOnClickListener(onInstallDateClick);
		textInstallTime.setOnClickListener(onInstallTimeClick);
		groupSelectedNumbers = (ViewGroup) view.findViewById(R.id.group_selected_numbers);
		textPlanName = (TextView) view.findViewById(R.id.text_plan_title);
		// The install address can also be typed as free text. The watcher below writes what is
		// typed straight into order.address and does not call notifyOrderInfoChanged.
		editAddressName = (EditText) view.findViewById(R.id.edit_install_address);
		editAddressName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				OrderInfo order = getOrderInfo();
				// Every keystroke replaces order.address with a new Address holding only the typed
				// Title. City and area keep their last values. Setting the text it already has (a
				// refresh after a pick) keeps the picked address.
				if (order.address != null && s.toString().equals(order.address.Title))
					return;
				order.address = new Address();
				order.address.Title = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		return view;
	}

	PlanListDialog.OnPlanAndItemSelectedListener onPlanSelected = new PlanListDialog.OnPlanAndItemSelectedListener() {
		@Override
		public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item) {
			// Both the plan and its chosen item are kept. uiRefreshPlan shows only the item name,
			// and onSelectNumberClick passes the item's Type to the number dialog.
			getOrderInfo().plan = plan;
			getOrderInfo().planItem = item;
			notifyOrderInfoChanged();
		}
	};

	/**
	 * Keeps one row for each entry of orderInfo.numbers in groupSelectedNumbers. When there is no
	 * order or no list, all rows are removed. Otherwise each row is found by its tag and inflated
	 * only when missing, and its text and click handlers are set again on every call.
	 */
	void uiRefreshNumbers() {
		final LayoutInflater li = LayoutInflater.from(getActivity());
		final OrderInfo orderInfo = getOrderInfo();
		if (orderInfo == null || orderInfo.numbers == null) {
			groupSelectedNumbers.removeAllViews();
			return;
		}
		for (final NumberInfo number : orderInfo.numbers) {
			// findViewWithTag compares tags with equals, the same test that onNumberSelected uses
			// to skip duplicates.
			View reuseView = groupSelectedNumbers.findViewWithTag(number);
			if (reuseView == null) {
				reuseView = li.inflate(R.layout.view_selected_number, null);
				reuseView.setTag(number);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Leaves a 10 dp gap below each row.
				lp.bottomMargin = Metrics.dpToPixel(getActivity(), 10);
				groupSelectedNumbers.addView(reuseView, lp);
			}

			final View view = reuseView;
			final TextView textNumber = (TextView) view.findViewById(R.id.text_number);
			final EditText editUIM = (EditText) view.findViewById(R.id.edit_uim);
			// Typed UIM text goes straight into number.UIM, without a call to
			// notifyOrderInfoChanged.
			editUIM.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					number.UIM = s.toString();
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			final TextView textPrefund = (TextView) view.findViewById(R.id.text_prefund);
			// A null Phone marks a virtual number. The row shows the virtual label, hides the
			// prefund button and keeps the number text it was inflated with.
			if (number.Phone == null) {
				view.findViewById(R.id.text_virtual_number).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_change_prefund).setVisibility(View.GONE);
			} else {
				textNumber.setText(NumberInfo.formatCellphoneNumber(number.Phone));
				// A prefund of 0 leaves the label as it was inflated. Otherwise the amount is
				// shown with two decimals, so 50 appears as ¥50.00.
				if (number.Prefund != 0) {
					String prefundStr = String.format("预存 ¥%.2f", number.Prefund);
					textPrefund.setText(prefundStr);
				}
			}

			view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close button is swapped for a spinner while the release runs. A real
					// number is first unlocked on the server under the current account's
					// CompanyID, and it is removed from the order and the list only when that
					// succeeds. On failure the button comes back and the row stays. A virtual
					// number has nothing to unlock and is removed at once.
					view.findViewById(R.id.btn_close).setVisibility(View.GONE);
					view.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
					if (number.Phone != null) {
						NumberInfo.unlock(Account.getCurrentAccount().CompanyID, number.Phone, new ResultCallback<Object>() {
							@Override
							public void onResult(Boolean succeed, String message, Object data) {
								view.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
								view.findViewById(R.id.progress_loading).setVisibility(View.GONE);
								if (succeed) {
									orderInfo.numbers.remove(number);
									groupSelectedNumbers.removeView(view);
									notifyOrderInfoChanged();
								}
							}
						});
					} else {
						orderInfo.numbers.remove(number);
						groupSelectedNumbers.removeView(view);
						notifyOrderInfoChanged();
					}
				}
			});

			view.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new BarcodeScannerDialog(new BarcodeScannerDialog.OnScanResultListener() {
						@Override
						public void onScanResult(String result) {
							// Setting the field also fires the UIM watcher, and number.UIM is
							// assigned directly as well.
							final EditText editUIM = (EditText) view.findViewById(R.id.edit_uim);
							editUIM.setText(result);
							number.UIM = result;
						}
					}).show(getFragmentManager(), null);
				}
			});

			view.findViewById(R.id.btn_change_prefund).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds the prefund input on the spot: a decimal number field filled with the
					// current prefund to two decimals, placed in a frame with 10 dp of padding.
					final EditText editPrefund = new EditText(getActivity());
					editPrefund.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					editPrefund.setText(String.format("%.2f", number.Prefund));
					editPrefund.setHint("输入预存款");
					editPrefund.setBackgroundResource(R.drawable.group_roundrect_white);
					FrameLayout fml = new FrameLayout(getActivity());
					int dp10 = Metrics.dpToPixel(getActivity(), 10);
					fml.setPadding(dp10, dp10, dp10, dp10);
					fml.addView(editPrefund);
					new AlertDialog.Builder(getActivity())
							.setTitle("更改预存款")
							.setView(fml)
							.setNegativeButton("取消", null)
							.setPositiveButton("好", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Empty or unparseable input stores 0, not the previous value.
									// For example "abc" gives a prefund of 0. A comma is read as the
									// decimal point, as the field is filled in such locales.
									float prefund = 0;
									try {
										prefund = Float.parseFloat(editPrefund.getText().toString().replace(',', '.'));
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									number.Prefund = prefund;
									// The row label is updated here with the new prefund, without
									// waiting for a refresh.
									textPrefund.setText(String.format("预存 ¥%.2f", prefund));
									notifyOrderInfoChanged();
								}
							})
							.show();

				}
			});
		}
	}

	/**
	 * Clears the plan label when there is no order or no plan item.
	 */
	void uiRefreshPlan() {
		OrderInfo orderInfo = getOrderInfo();
		if (orderInfo != null && orderInfo.planItem != null)
			textPlanName.setText(getOrderInfo().planItem.Name);
		else
			textPlanName.setText(null);
	}

	/**
	 * A null address leaves whatever text the field holds. Setting the same title reaches the
	 * watcher's early return, so the picked Address keeps all its fields.
	 */
	void uiRefreshAddress() {
		OrderInfo orderInfo = getOrderInfo();
		if (orderInfo.address != null)
			editAddressName.setText(orderInfo.address.Title);
	}

	@Override
	public void refresh() {
		OrderInfo orderInfo = getOrderInfo();
		// Solo cellphone orders hide this whole form, but the number, plan and address views below
		// are still refreshed.
		if (orderInfo.type == OrderInfo.Type.SoloCellphone)
			getView().setVisibility(View.GONE);
		else
			getView().setVisibility(View.VISIBLE);
		uiRefreshNumbers();
		uiRefreshPlan();
		uiRefreshAddress();
	}

	@Override
	public String checkError() {
		// Adds no checks of its own and returns whatever the base class reports.
		return super.checkError();
	}
}
