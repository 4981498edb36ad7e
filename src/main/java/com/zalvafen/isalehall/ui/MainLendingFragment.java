/*
 * Shows the current account's products in one of three lending categories (lent, sold, returned)
 * as a paged list fetched with ProductInfo.list. Segment buttons whose tags match the category
 * strings call selectCategory, which marks the chosen button and reloads page 0. The footer view
 * asks for the next page. Each request captures the category it was made for and drops its reply
 * if the selection has changed since. products and currentPage hold the paging state that both
 * loaders update and the adapter reads, and onResume reloads the current category again.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.net.Server;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import network.ResultCallback;

import utility.ImageAsyncLoader;

public class MainLendingFragment extends Fragment {
    static final String Category_Lent = "lent";
    static final String Category_Returned = "returned";
    static final String Category_Sold = "sold";
    ViewGroup groupSegments;
    String selectedCategory = Category_Lent;
    ListView listProducts;
    View loadMoreView;

    /**
     * Maps the selected category to the numeric state sent to the server: lent gives 1, sold 2 and
     * returned 3, and any other string also falls back to 1.
     */
    int getSelectedLendingState() {
        int result = 1;
        if (!Category_Lent.equals(selectedCategory)) {
            if (Category_Sold.equals(selectedCategory)) {
                result = 2;
            } else if (Category_Returned.equals(selectedCategory)) {
                result = 3;
            }
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.main_lending, null);
        groupSegments = (ViewGroup)result.findViewById(R.id.group_segments);
        for (int i = 0; i < groupSegments.getChildCount(); ++i) {
            View btn = groupSegments.getChildAt(i);
            // Each segment button's tag must be one of the Category_ strings, because uiRefresh
            // compares tags with selectedCategory; a button without a tag throws here.
            final String tag = btn.getTag().toString();
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(tag);
                }
            });
        }

        listProducts = (ListView)result.findViewById(R.id.list);
        loadMoreView = LayoutInflater.from(getActivity()).inflate(R.layout.view_list_loadmore, null);
        // The footer is added before setAdapter, an order that older ListView versions require.
        listProducts.addFooterView(loadMoreView);
        listProducts.setAdapter(adapter);
        loadMoreView.setOnClickListener(onLoadMoreClick);

        selectCategory(Category_Lent);
        return result;
    }

    /**
     * Before the view exists, groupSegments is null, so only the field changes and there are no
     * buttons or list to refresh yet.
     */
    void selectCategory(String category) {
        selectedCategory = category;
        if (groupSegments != null) {
            uiRefresh();
        }
    }

    void uiRefresh() {
        for (int i = 0; i < groupSegments.getChildCount(); ++i) {
            View btn = groupSegments.getChildAt(i);
            Object tag = btn.getTag();
            btn.setSelected(tag.equals(selectedCategory));
        }
        // Every category change reloads from page 0 instead of keeping pages from another
        // category.
        reloadData();
    }

    /**
     * Hides the footer title and shows its spinner while a request runs; uiEndLoading reverses
     * this and runs for every reply, including discarded ones.
     */
    void uiBeginLoading() {
        loadMoreView.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
        loadMoreView.findViewById(R.id.text_title).setVisibility(View.GONE);
    }

    void uiEndLoading() {
        loadMoreView.findViewById(R.id.progress_loading).setVisibility(View.GONE);
        loadMoreView.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
    }

    List<OrderInfo.ProductOrder> products;
    int currentPage;
    void reloadData() {
        uiBeginLoading();
        Account acc = Account.getCurrentAccount();
        // Clearing the list first removes the previous category's rows at once, and makes a
        // loadMore reply that arrives afterward count as a first page.
        products = null;
        adapter.notifyDataSetChanged();
        // Captured so the callback can tell whether the user switched category while the request
        // was in flight.
        final String category = selectedCategory;
        // Page 0 is the first page; the CurrentPage in the reply becomes the base for loadMore.
        ProductInfo.list(acc.CompanyID, acc.ID, getSelectedLendingState(), 0, new ResultCallback<DataPage<OrderInfo.ProductOrder>>() {
            @Override
            public void onResult(Boolean succeed, String message, DataPage<OrderInfo.ProductOrder> data) {
                uiEndLoading();
                // A reply for a category no longer selected is dropped.
                if (succeed && category.equals(selectedCategory)) {
                    products = data.data;
                    currentPage = data.CurrentPage;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    void loadMore() {
        uiBeginLoading();
        Account acc = Account.getCurrentAccount();
        final String category = selectedCategory;
        // Asks for the page after the last one loaded, so currentPage 2 requests page 3.
        ProductInfo.list(acc.CompanyID, acc.ID, getSelectedLendingState(), currentPage + 1, new ResultCallback<DataPage<OrderInfo.ProductOrder>>() {
            @Override
            public void onResult(Boolean succeed, String message, DataPage<OrderInfo.ProductOrder> data) {
                uiEndLoading();
                if (succeed && category.equals(selectedCategory)) {
                    // After a reload has cleared the list, the reply is taken as the whole list.
                    if (products == null) {
                        products = data.data;
                        currentPage = data.CurrentPage;
                    } else {
                        // Only a page beyond the current one is appended. Two taps made while
                        // currentPage is 2 both request page 3: the first reply appends it and
                        // sets currentPage to 3, and the second is skipped because 3 is not
                        // greater than 3.
                        if (data.CurrentPage > currentPage) {
                            products.addAll(data.data);
                            currentPage = data.CurrentPage;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * getCount returns 0 while products is null, so the other methods are only called once a list
     * is loaded.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return products == null ? 0 : products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return products.get(position).info.ID;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = LayoutInflater.from(getActivity()).inflate(R.layout.view_product_cell_horizontal, null);
            }
            ImageAsyncLoader imgLoader = (ImageAsyncLoader)result.findViewById(R.id.image_thumb);
            View btnSale = result.findViewById(R.id.btn_sale);
            TextView textTitle = (TextView)result.findViewById(R.id.text_title);
            TextView textPrice = (TextView)result.findViewById(R.id.text_price);
            TextView textIMEI = (TextView)result.findViewById(R.id.text_imei);

            final OrderInfo.ProductOrder pdt = products.get(position);
            textTitle.setText(pdt.info.Name);
            // Shows two decimals after a yuan sign, so a price of 12.5 shows as ¥12.50.
            textPrice.setText(String.format("¥%.2f", pdt.info.Price));
            textIMEI.setText(pdt.serial);
            imgLoader.loadUrl(Server.ServerAddress + pdt.info.Picture);

            // Only lent items can be sold. Otherwise the button is hidden explicitly, because a
            // recycled convertView may come from a lent row.
            if (Category_Lent.equals(selectedCategory)) {
                btnSale.setVisibility(View.VISIBLE);
                btnSale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts order creation with a new OrderInfo that holds just this product,
                        // passed as the "data" extra, so OrderInfo must be Serializable or
                        // Parcelable.
                        Intent itnt = new Intent(getActivity(), OrderCreationActivity.class);
                        OrderInfo orderInfo = new OrderInfo();
                        orderInfo.products.add(pdt);
                        itnt.putExtra("data", orderInfo);
                        startActivity(itnt);
                    }
                });
            } else {
                btnSale.setVisibility(View.GONE);
            }
            return result;
        }
    };

    View.OnClickListener onLoadMoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMore();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking uses the class name as the page name and is paired with
        // onPageEnd in onPause.
        MobclickAgent.onPageStart(getClass().getName());

        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
