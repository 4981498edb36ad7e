/*
 * Shows a paged list of the signed-in account's orders, filtered by a category chosen from segment
 * buttons and by an optional keyword. The segment buttons, the search button, the keyboard action
 * and onResume all end in reloadData, which clears the list, resets page to 0 and bumps reloads
 * before loadData asks the server for page + 1. The footer's progress spinner doubles as the
 * loading flag, and while it shows the adapter reports zero rows. A reply only appends orders and
 * advances page if it succeeded, the fragment is still attached, no reload happened since the
 * request and the returned page is newer. Tapping a row opens a web page or OrderActivity,
 * depending on the order's template type.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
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
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

@SuppressLint("SimpleDateFormat")
public class MainOrdersFragment extends Fragment {

    /**
     * Each segment button's tag is passed to selectCategory and compared in uiRefresh, so these
     * strings are the tag values that select a category.
     */
    static final String Category_Rejected = "rejected";
    static final String Category_All = "all";
    static final String Category_Submitted = "submitted";
    static final String Category_Failed = "failed";
    static final String Category_Succeed = "succeed";
    static final String Category_Billing = "billing";

    /**
     * Maps each category to the status code sent with the list request; loadData sends nothing for
     * a category missing here.
     */
    static final Map<String, Integer> orderStatusMap = new HashMap<>();

    /**
     * Holds every page loaded since the last reloadData; load-more appends to it, and only
     * reloadData clears it.
     */
    List<OrderInfo> orders = new ArrayList<>();
    String selectedCategory = Category_Rejected;
    /**
     * Number of the last page received; 0 means nothing is loaded yet, so the next request asks
     * for page 1.
     */
    int page;
    /**
     * Counts reloads; a reply to a request sent before the latest reload is dropped.
     */
    int reloads;

    ViewGroup groupSegments;
    ListView listView;
    EditText editKeyword;
    View footerView;
    View groupSearch;
    /**
     * Reads the fragment's orders list directly, so any change to orders must be followed by
     * notifyDataSetChanged.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused as is, so every text field below is overwritten,
            // including with null for a null entry.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_order_list_item, null);
            }

            OrderInfo orderInfo = orders.get(position);
            TextView textSN = (TextView) view.findViewById(R.id.text_order_sn);
            TextView textCustomerName = (TextView) view.findViewById(R.id.text_customer_name);
            TextView textDate = (TextView) view.findViewById(R.id.text_date);
            TextView textPlanType = (TextView) view.findViewById(R.id.text_plan_type);
            TextView textNumber = (TextView) view.findViewById(R.id.text_number);
            TextView textTotalPrice = (TextView) view.findViewById(R.id.text_total_price);

            // Blanks all fields so a recycled view does not keep the previous order's text.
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
                textDate.setText("创建于 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(orderInfo.createTime));
                textPlanType.setText(orderInfo.fullTypeListStr);
                textNumber.setText(orderInfo.accountNumber);
                // For example, a dealPrice of 12.5 shows as "¥12.50".
                textTotalPrice.setText(String.format("¥%.2f", orderInfo.dealPrice));

                if (orderInfo.receipts != null && orderInfo.receipts.size() > 0) {
                }
                if (Category_Submitted.equals(selectedCategory)) {
                    try {
                        int code = orderInfo.raw.getJSONObject("Processing").getIntValue("code");
                    } catch (Exception ex) {
                    }
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return orders.get(position).ID;
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public int getCount() {
            // Hides every row while the spinner shows, so a reload shows an empty list until the
            // reply arrives.
            return uiIsLoading() ? 0 : orders.size();
        }
    };

    static {
        // Filled once when the class loads, before any instance can call loadData.
        orderStatusMap.put(Category_Submitted, OrderInfo.STATUS_SUBMITTED);
        orderStatusMap.put(Category_Failed, OrderInfo.STATUS_FAILED);
        orderStatusMap.put(Category_Rejected, OrderInfo.STATUS_REJECTED);
        orderStatusMap.put(Category_Succeed, OrderInfo.STATUS_SUCCEED);
        orderStatusMap.put(Category_Billing, OrderInfo.STATUS_BILLING);
        orderStatusMap.put(Category_All, OrderInfo.STATUS_ALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_orders, null);

        groupSearch = view.findViewById(R.id.group_search);

        editKeyword = (EditText) view.findViewById(R.id.edit_keywords);
        editKeyword.setOnEditorActionListener(onEditKeywordAction);

        // The footer is both the load-more button and the loading indicator that uiIsLoading
        // reads.
        footerView = inflater.inflate(R.layout.view_list_loadmore, null);
        footerView.setOnClickListener(onLoadMoreClick);

        listView = (ListView) view.findViewById(R.id.list);
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        groupSegments = (ViewGroup) view.findViewById(R.id.group_segments);
        for (int i = 0; i < groupSegments.getChildCount(); i++) {
            View item = groupSegments.getChildAt(i);
            // Every segment child needs a non-null tag, or toString throws here and uiRefresh
            // throws on equals.
            final String tag = item.getTag().toString();
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(tag);
                }
            });
        }

        // onResume's uiRefresh starts the first request. uiLoadingStop puts the footer title and
        // keyword box in their idle state until then.
        uiLoadingStop();

        listView.setOnItemClickListener(onListItemClick);
        view.findViewById(R.id.btn_search).setOnClickListener(onBtnSearchClick);
        view.findViewById(R.id.btn_queue).setOnClickListener(onQueueClick);

        return view;
    }

    /**
     * The spinner's visibility is the only loading state, so this works only after onCreateView
     * has created footerView.
     */
    boolean uiIsLoading() {
        return footerView.findViewById(R.id.progress_loading).getVisibility() == View.VISIBLE;
    }

    void uiLoadingStart() {
        footerView.findViewById(R.id.text_title).setVisibility(View.GONE);
        footerView.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
        editKeyword.setEnabled(false);
        // Makes the adapter re-read getCount, which now returns 0.
        adapter.notifyDataSetChanged();
    }

    void uiLoadingStop() {
        footerView.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
        footerView.findViewById(R.id.progress_loading).setVisibility(View.GONE);
        editKeyword.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the segment whose tag equals selectedCategory, shows the footer and search bar, then
     * starts a reload from page 1.
     */
    void uiRefresh() {
        for (int i = 0; i < groupSegments.getChildCount(); i++) {
            View item = groupSegments.getChildAt(i);
            Object tag = item.getTag();
            item.setSelected(tag.equals(selectedCategory));
        }
        footerView.setVisibility(View.VISIBLE);
        groupSearch.setVisibility(View.VISIBLE);
        reloadData();
    }

    /**
     * Before onCreateView has run, this only stores the category. The uiRefresh in onResume
     * applies it later.
     */
    void selectCategory(String category) {
        selectedCategory = category;
        if (groupSegments != null) {
            uiRefresh();
        }
    }

    /**
     * Requests the page after page with the current category and keyword; it needs the views from
     * onCreateView.
     */
    void loadData() {
        if (!orderStatusMap.containsKey(selectedCategory)) {
            adapter.notifyDataSetChanged();
            return;
        }
        int status = orderStatusMap.get(selectedCategory);

        Account currentAccount = Account.getCurrentAccount();
        if (currentAccount == null) {
            // With no signed-in account, the task is cleared, StartActivity opens and this
            // activity finishes instead of loading.
            Intent itnt = new Intent(getActivity(), StartActivity.class);
            itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(itnt);
            getActivity().finish();
            return;
        }

        uiLoadingStart();
        // Captures the counter so the callback can spot a newer reload. For example, if reloads is
        // 3 when this is sent and the user searches before the reply, reloads becomes 4 and the
        // reply is dropped.
        final int reload = reloads;
        OrderInfo.list(currentAccount.CompanyID, currentAccount.ID, page + 1, status, String.valueOf(editKeyword.getText()), new ResultCallback<DataPage<OrderInfo>>() {
            @Override
            public void onResult(Boolean succeed, String message, DataPage<OrderInfo> data) {
                // Runs for every reply, including dropped and failed ones, so the spinner and
                // keyword box come back.
                uiLoadingStop();
                // A reply that arrives after the fragment has detached changes no state.
                if (getActivity() == null) {
                    return;
                }
                if (succeed && reload == reloads) {
                    // For example, with page 2 a reply for page 3 is appended, but a second reply
                    // for page 3, from a double tap on load-more, fails 3 > 3 and is ignored.
                    if (data.CurrentPage > page) {
                        page = data.CurrentPage;
                        orders.addAll(data.data);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Any editor action, whatever its actionId, reloads, and returning true consumes it.
     */
    TextView.OnEditorActionListener onEditKeywordAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

    /**
     * The list and page must be reset before loadData so it requests page 1, and the counter bump
     * makes replies to earlier requests stale.
     */
    void reloadData() {
        orders.clear();
        page = 0;
        reloads++;
        loadData();
    }

    /**
     * Load-more does not bump reloads, so its reply appends to the current list.
     */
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
            // Builds the queue page URL from the server address, Server.makeEncStr() and the
            // current account's ID.
            String url = String.format("%s/index.php/api/storewap/acclist/client/touch/verify/%s/userid/%d", Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID);
            itnt.putExtra("url", url);
            startActivity(itnt);
        }
    };

    AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into orders.
            OrderInfo order = orders.get(position);
            Intent itnt;

            // Orders with TemplateType 2 open a web page found by SN; all others open
            // OrderActivity with the order ID and its type list string.
            if (order.TemplateType == 2) {
                itnt = new Intent(getActivity(), WebActivity.class);
                String url = String.format("%s/index.php/api/Storewap/orderinfo/client/touch/verify/%s/userid/%d/sn/%s", Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID, order.SN);
                itnt.putExtra("url", url);
            } else {
                itnt = new Intent(getActivity(), OrderActivity.class);
                itnt.putExtra("orderid", order.ID);
                itnt.putExtra("actionType", order.fullTypeListStr);
            }
            startActivity(itnt);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        // Runs on every resume, so coming back from an order screen reloads the list from page 1.
        uiRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
