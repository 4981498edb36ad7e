/*
 * Shows a paged list of the current account's orders, filtered by status and keyword, with a "load
 * more" footer. reloadData clears the list, resets page and bumps reloads, then loadData asks for
 * page + 1. A reply is appended only if it belongs to the latest reload and moves the page
 * forward. The visibility of the footer's progress view doubles as the loading flag, and while it
 * is visible the adapter reports zero rows. Tapping an order row or the queue button opens a
 * server page in WebActivity, passing the account id and a verify token.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Server;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

@SuppressLint("SimpleDateFormat")
public class LiteOrdersFragment extends Fragment {
	
	/**
	 * Number of the last page appended; 0 means nothing has loaded yet.
	 */
	int page;
	/**
	 * Counts reloads; a reply to a request sent before the latest reload is dropped.
	 */
	int reloads;
	List<OrderInfo> orders = new ArrayList<OrderInfo>();
	/**
	 * The default matches item 0 of the status dialog.
	 */
	int selectedStatus = OrderInfo.STATUS_REJECTED;
	EditText editKeyword;
	ListView listView;
	View footerView;
	View groupSearch;
	
	BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater
								.from(getActivity())
								.inflate(R.layout.view_lite_order_list_item, null);
			}

			final OrderInfo orderInfo = orders.get(position);
			
			final TextView textSN = (TextView)convertView.findViewById(R.id.text_order_sn);
			
			final TextView textCustomerName = (TextView)convertView.findViewById(R.id.text_customer_name);
			
			final TextView textPlanType = (TextView)convertView.findViewById(R.id.text_plan_type);
			
			// A null entry renders as a blank row.
			if ( orderInfo == null ) {
				textCustomerName.setText(null);
				textPlanType.setText(null);
				textSN.setText(null);
			}
			else {
				if (orderInfo.customer != null)
					textCustomerName.setText(orderInfo.customer.Name);
				else 
					textCustomerName.setText(null);
				textSN.setText(orderInfo.SN);
				textPlanType.setText(orderInfo.TypeName);
				
				// Gray by default and red when the order has at least one receipt. Colors are set
				// on every bind because recycled rows keep their old color.
				int textColor = Color.GRAY;
				if (orderInfo.receipts != null && orderInfo.receipts.size() > 0)
					textColor = Color.RED;
				
				textSN.setTextColor(textColor);
				textCustomerName.setTextColor(textColor);
				textPlanType.setTextColor(textColor);
				
			}

			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			// The item id is the order's ID, not its position.
			return orders.get(position).ID;
		}
		
		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}
		
		@Override
		public int getCount() {
			// While loading, the count is 0, so only the footer shows.
			return uiIsLoading() ? 0 : orders.size();
		}
	};
	
	TextView.OnEditorActionListener onEditKeywordAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any editor action, whatever its actionId, triggers a full reload and is consumed.
			reloadData();
			return true;
		}
	};
	
	View.OnClickListener onStatusClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String[] items = new String[] {
				"退回修改",
				"已提交订单",
				"待收银",
				"成功订单",
				"失败订单",
				"全部订单",
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into items, so each case must stay in the same order as
					// the array; the chosen label is then written onto the button.
					switch (which) {
					case 0: selectedStatus = OrderInfo.STATUS_REJECTED;break;
					case 1: selectedStatus = OrderInfo.STATUS_SUBMITTED;break;
					case 2: selectedStatus = OrderInfo.STATUS_BILLING;break;
					case 3: selectedStatus = OrderInfo.STATUS_SUCCEED;break;
					case 4: selectedStatus = OrderInfo.STATUS_FAILED;break;
					case 5: selectedStatus = OrderInfo.STATUS_ALL;break;
					}
					((Button)getView().findViewById(R.id.btn_status)).setText(items[which]);
					reloadData();
				}
			});
			builder.show();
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
			loadData();
		}
	};
	
	View.OnClickListener onQueueClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent itnt = new Intent(getActivity(), WebActivity.class);
			String url = String.format("%s/index.php/api/storewap/acclist/client/touch/verify/%s/userid/%d",
						   Server.ServerAddress,
						   Server.makeEncStr(),
						   Account.getCurrentAccount().ID);
			itnt.putExtra("url", url);
			startActivity(itnt);
		}
	};
	
	AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			OrderInfo order = orders.get(position);
			Intent itnt = new Intent(getActivity(), WebActivity.class);
			String url = String.format("%s/index.php/api/Storewap/orderinfo/client/touch/verify/%s/userid/%d/sn/%s", 
					   Server.ServerAddress, 
					   Server.makeEncStr(), 
					   Account.getCurrentAccount().ID,
					   order.SN);
			itnt.putExtra("url", url);
			startActivity(itnt);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.lite_orders, null);

		groupSearch = root.findViewById(R.id.group_search);
		
		editKeyword = (EditText)root.findViewById(R.id.edit_keywords);
		editKeyword.setOnEditorActionListener(onEditKeywordAction);
		
		// The footer is both the "load more" trigger and the loading spinner.
		footerView = inflater.inflate(R.layout.view_list_loadmore, null);
		footerView.setOnClickListener(onLoadMoreClick);
		listView = (ListView)root.findViewById(R.id.list);
		// The footer is added before setAdapter, which older Android releases require.
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		// Sets the initial idle state: title shown, spinner hidden, keyword field enabled.
		uiLoadingStop();
		listView.setOnItemClickListener(onListItemClick);
		
		root.findViewById(R.id.btn_status).setOnClickListener(onStatusClick);
		root.findViewById(R.id.btn_search).setOnClickListener(onBtnSearchClick);
		root.findViewById(R.id.btn_queue).setOnClickListener(onQueueClick);
		
		return root;
	}
	
	boolean uiIsLoading() {
		return footerView.findViewById(R.id.progress_loading).getVisibility() == View.VISIBLE;
	}
	
	void uiLoadingStart() {
		footerView.findViewById(R.id.text_title).setVisibility(View.GONE);
		footerView.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
		// The keyword field is disabled during a load, so the query cannot change mid-request.
		editKeyword.setEnabled(false);
		adapter.notifyDataSetChanged();
	}
	
	void uiLoadingStop() {
		footerView.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
		footerView.findViewById(R.id.progress_loading).setVisibility(View.GONE);
		editKeyword.setEnabled(true);
		adapter.notifyDataSetChanged();
	}

	void loadData() {
		Account currentAccount = Account.getCurrentAccount();
		
		// With no account, the app returns to StartActivity, clears the task and finishes this
		// activity.
		if (currentAccount == null) {
			Intent itnt = new Intent(getActivity(), StartActivity.class);
			itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(itnt);
			getActivity().finish();
			return;
		}
		
		uiLoadingStart();
		// Snapshot of the reload counter, compared when the reply arrives.
		final int reload = reloads;
		OrderInfo.list(currentAccount.CompanyID, 
					   currentAccount.ID, 
					   page + 1, 
					   selectedStatus, 
					   String.valueOf(editKeyword.getText()), new ResultCallback<DataPage<OrderInfo>>() {
			@Override
			public void onResult(Boolean succeed, String message, DataPage<OrderInfo> data) {
				// Loading stops on every reply, including failed or stale ones.
				uiLoadingStop();
				if (succeed && reload == reloads) {
					// Only a newer page is taken. Example: tapping "load more" twice sends two
					// requests for page 2; the first reply sets page to 2, and the second is
					// dropped because 2 is not greater than 2.
					if (data.CurrentPage > page) {
						page = data.CurrentPage;
						orders.addAll(data.data);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	void reloadData() {
		orders.clear();
		page = 0;
		// Incrementing makes any reply still in flight stale.
		reloads++;
		loadData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		// The list is rebuilt from page 1 on every resume.
		reloadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
}
