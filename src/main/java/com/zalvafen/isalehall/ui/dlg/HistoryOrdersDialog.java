/*
 * Lists the current account's orders page by page, filtered by a status category chosen from
 * segment views and by a search keyword, and opens an order when tapped. Segment tags map through
 * orderStatusMap to status codes. selectCategory and uiRefresh mark the chosen segment and call
 * reloadData, which resets the list and page counter before loadData asks for page + 1. The list
 * footer is both the load-more button and the loading indicator: while its progress view shows,
 * the adapter reports no rows and the keyword field is disabled. A reply is appended only if it
 * comes from the latest reload and its page number is past the current one.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.OrderActivity;
import com.zalvafen.isalehall.ui.StartActivity;
import com.zalvafen.isalehall.ui.WebActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

/****
 * 显示历史订单
 */
@SuppressLint("SimpleDateFormat")
public class HistoryOrdersDialog extends BaseDialog {
	static final String Category_Submitted = "submitted";
	static final String Category_Failed = "failed";
	static final String Category_Rejected = "rejected";
	static final String Category_Succeed = "succeed";
	static final String Category_Billing = "billing";
	static final String Category_All = "all";
	/**
	 * Maps segment tags to the status codes sent to OrderInfo.list; for a tag missing here,
	 * loadData only refreshes the list and sends no request.
	 */
	static final Map<String,Integer> orderStatusMap = new HashMap<String,Integer>();
	static{
		orderStatusMap.put(Category_Submitted,OrderInfo.STATUS_SUBMITTED);
		orderStatusMap.put(Category_Failed,OrderInfo.STATUS_FAILED);
		orderStatusMap.put(Category_Rejected,OrderInfo.STATUS_REJECTED);
		orderStatusMap.put(Category_Succeed,OrderInfo.STATUS_SUCCEED);
		orderStatusMap.put(Category_Billing,OrderInfo.STATUS_BILLING);
		orderStatusMap.put(Category_All,OrderInfo.STATUS_ALL);
	}
	
	View groupSearch;
	EditText editKeyword;
	ViewGroup groupSegments;
	View footerView;
	ListView listView;
	/**
	 * Number of the last page appended; 0 after a reload, so the next request asks for page 1.
	 */
	int page;
	/**
	 * Counts the reloads, so a reply to a request sent before the last reload is dropped.
	 */
	int reloads;
	/**
	 * Grows with each load-more reply and is emptied only by reloadData.
	 */
	List<OrderInfo> orders = new ArrayList<OrderInfo>();
	/**
	 * The initial category; segments created with the view get marked from it in uiRefresh on
	 * resume.
	 */
	String selectedCategory = Category_Rejected;
	
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return orders.get(position).ID;
		}

		@Override
		public int getCount() {
			// While loading, every row is hidden, so only the footer spinner shows; this state is
			// read from the footer's progress view.
			return uiIsLoading() ? 0 : orders.size();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(HistoryOrdersDialog.this.getActivity()).inflate(R.layout.view_order_list_item, null);
			}
			OrderInfo orderInfo = orders.get(position);
			TextView textSN = (TextView) view.findViewById(R.id.text_order_sn);
			TextView textCustomerName = (TextView) view.findViewById(R.id.text_customer_name);
			TextView textDate = (TextView) view.findViewById(R.id.text_date);
			TextView textPlanType = (TextView) view.findViewById(R.id.text_plan_type);
			TextView textNumber = (TextView) view.findViewById(R.id.text_number);
			TextView textTotalPrice = (TextView) view.findViewById(R.id.text_total_price);
			TextView textPreempted = (TextView) view.findViewById(R.id.text_preempted);
			textPreempted.setText("");
			// A null entry gets blank fields, so a recycled row keeps no text from an earlier
			// order.
			if (orderInfo == null) {
				textCustomerName.setText(null);
				textDate.setText(null);
				textPlanType.setText(null);
				textNumber.setText(null);
				textSN.setText(null);
				textTotalPrice.setText(null);
			} else {
				textCustomerName.setText(orderInfo.CustomerName);
				textSN.setText(orderInfo.SN);
				// The creation time is formatted to the second, after a fixed label.
				textDate.setText("创建于 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(orderInfo.createTime));
				textPlanType.setText(orderInfo.fullTypeListStr);
				textNumber.setText(orderInfo.accountNumber);
				// Two decimals after the currency sign, e.g. 12.5 becomes ¥12.50.
				textTotalPrice.setText(String.format("¥%.2f", orderInfo.dealPrice));
				//重点做标识！受理状态 正在受理  待受理
				if(orderInfo.raw.getIntValue("Status")==OrderInfo.STATUS_SUBMITTED){
					if(orderInfo.raw.getIntValue("AcceptStatus")==1){
						textPreempted.setTextColor(Color.RED);
						textPreempted.setText("受理中...");
					}else if(orderInfo.raw.getIntValue("AcceptStatus")==0){
						textPreempted.setTextColor(Color.parseColor("#1089b3"));
						textPreempted.setText("待受理");
					}
				}
				if (orderInfo.receipts == null || orderInfo.receipts.size() <= 0) {
				} else {
				}

				if (Category_Submitted.equals(selectedCategory)) {
					try {
						orderInfo.raw.getJSONObject("Processing").getIntValue("code");
					} catch (Exception ex) {

					}
				}
			}
			return view;
		}

	};
	TextView.OnEditorActionListener onEditKeywordAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action, not just the search key, starts a fresh search; returning true
			// consumes the event.
			reloadData();
			return true;
		}
	};

	View.OnClickListener onBtnSearchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reloadData();
		}
	};

	View.OnClickListener onLoadMoreClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Requests the next page without clearing the loaded orders.
			loadData();
		}
	};

	View.OnClickListener onQueueClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The web page is built from the server address, Server.makeEncStr() and the current
			// account ID, and is shown in WebActivity.
			Intent itnt = new Intent(getActivity(), WebActivity.class);
			String url = String.format("%s/index.php/api/storewap/acclist/client/touch/verify/%s/userid/%d", Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID);
			itnt.putExtra("url", url);
			startActivity(itnt);
		}
	};

	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			OrderInfo order = orders.get(position);
			Intent itnt;
			// TemplateType 2 orders open a web page keyed by SN; all others open OrderActivity
			// with the ID, type string and SN as extras.
			if (order.TemplateType == 2) {
				itnt = new Intent(getActivity(), WebActivity.class);
				String url = String
						.format("%s/index.php/api/Storewap/orderinfo/client/touch/verify/%s/userid/%d/sn/%s", Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID, order.SN);
				itnt.putExtra("url", url);
			} else {
				itnt = new Intent(getActivity(), OrderActivity.class);
				itnt.putExtra("orderid", order.ID);
				itnt.putExtra("actionType",order.fullTypeListStr );
				itnt.putExtra("SN",order.SN );
			}
			startActivity(itnt);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_history_orders, null);
		groupSearch = view.findViewById(R.id.group_search);
		editKeyword = (EditText) view.findViewById(R.id.edit_keywords);
		editKeyword.setOnEditorActionListener(onEditKeywordAction);
		// The footer is added before setAdapter and acts as the load-more row.
		footerView = inflater.inflate(R.layout.view_list_loadmore, null);
		footerView.setOnClickListener(onLoadMoreClick);

		listView = (ListView) view.findViewById(R.id.list);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);

		groupSegments = (ViewGroup) view.findViewById(R.id.group_segments);
		// Each segment's tag string is its category, captured for that view's click handler.
		for (int i = 0; i < groupSegments.getChildCount(); i++) {
			final View item = groupSegments.getChildAt(i);
			final String tag = item.getTag().toString();
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectCategory(tag);
				}
			});
		}

		// Starts in the idle state, so uiIsLoading is false and the keyword field is enabled
		// before the first request.
		uiLoadingStop();
		listView.setOnItemClickListener(onListItemClick);
		view.findViewById(R.id.btn_search).setOnClickListener(onBtnSearchClick);
		view.findViewById(R.id.btn_queue).setOnClickListener(onQueueClick);
		view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		return view;
	}

	boolean uiIsLoading() {
		// The footer's progress view is the only loading flag; getCount and loadData's callback
		// both depend on it.
		return footerView.findViewById(R.id.progress_loading).getVisibility() == View.VISIBLE;
	}

	void uiLoadingStart() {
		footerView.findViewById(R.id.text_title).setVisibility(View.GONE);
		footerView.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
		editKeyword.setEnabled(false);
		adapter.notifyDataSetChanged();
	}

	void uiLoadingStop() {
		footerView.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
		footerView.findViewById(R.id.progress_loading).setVisibility(View.GONE);
		editKeyword.setEnabled(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Marks the segment whose tag equals the selected category, shows the footer and search bar,
	 * then starts a fresh load.
	 */
	void uiRefresh() {
		for (int i = 0; i < groupSegments.getChildCount(); i++) {
			final View item = groupSegments.getChildAt(i);
			Object tag = item.getTag();
			item.setSelected(tag.equals(selectedCategory));
		}
		footerView.setVisibility(View.VISIBLE);
		groupSearch.setVisibility(View.VISIBLE);
		reloadData();
	}

	void selectCategory(String category) {
		selectedCategory = category;
		// Before onCreateView the views are null, so only the category is stored; onResume's
		// uiRefresh applies it.
		if (groupSegments != null) {
			uiRefresh();
		}
	}

	void loadData()
	{
		if (!orderStatusMap.containsKey(selectedCategory)) {
			adapter.notifyDataSetChanged();
		} else {
			int status = orderStatusMap.get(selectedCategory);
			Account currentAccount = Account.getCurrentAccount();

			// Without a signed-in account the task is cleared and the start screen opened, instead
			// of sending a request.
			if (currentAccount == null) {
				Intent itnt = new Intent(getActivity(), StartActivity.class);
				itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(itnt);
				getActivity().finish();
			} else {
				uiLoadingStart();
				// Snapshot of the reload counter, compared in the callback to spot a reply from an
				// earlier reload.
				final int reload = reloads;
				OrderInfo.list(currentAccount.CompanyID, currentAccount.ID, page + 1, status, String.valueOf(editKeyword.getText()), new ResultCallback<DataPage<OrderInfo>>() {
					@Override
					public void onResult(Boolean succeed, String message, DataPage<OrderInfo> data) {
						// A reply for an earlier category or keyword; the last reload's request
						// ends the loading.
						if (reload != reloads)
							return;
						uiLoadingStop();
						// If the dialog is no longer attached, the reply is ignored after the
						// loading state ends.
						if (getActivity() == null) {

						} else if (succeed && data.CurrentPage > page) {
							page = data.CurrentPage;
							orders.addAll(data.data);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	void reloadData() {
		// Clearing, resetting the page and bumping reloads all come before loadData, so the
		// request asks for page 1 and replies still in flight become stale.
		orders.clear();
		page = 0;
		reloads++;
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName()); // 统计页面
		// The first page is asked for here only, so opening the dialog sends one request.
		uiRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	public void onStart() {
		super.onStart();

		// The dialog window fills the screen; this is set in onStart because the window exists by
		// then.
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);

		}
	}
}
