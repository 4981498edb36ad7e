/*
 * Shows the current company's products page by page in a grid, filtered by keywords and parameters
 * from a filter dialog. reload clears the adapter and starts again from the first page. loadMore
 * asks ProductInfo.list for the next page, and the callback appends it. One loading flag keeps
 * requests from overlapping and blocks filter and grid taps meanwhile. Tapping the footer loads
 * more; tapping a product opens its detail screen.
 */
package com.zalvafen.isalehall.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.ui.dlg.ProductFilterDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import network.ResultCallback;

/********** 商品库界面.
 * ***********/
public class ProductLibraryFragment extends Fragment {
    /**
     * Built once in onCreate, before any filter is chosen, from the current keywords and params.
     */
    ProductFilterDialog filterDlg;
    String keywords;
    Map<String, Integer> params;
    GridView gridProducts;
    ProductLibraryAdapter adapter;
    /**
     * Index of the last page loaded; -1 means none, so the next request asks for page 0.
     */
    int page;
    /**
     * True while a page request is out; reload, loadMore, the filter button and grid taps do
     * nothing until the callback clears it.
     */
    boolean loading;

    @Override
    public void onCreate(Bundle savedStates){
        super.onCreate(savedStates);
        this.filterDlg = new ProductFilterDialog(this.keywords, this.params, this.onFilterConfirmed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_product_lib, null);
        this.gridProducts = (GridView)view.findViewById(R.id.grid_products);
        this.adapter = new ProductLibraryAdapter();
        this.gridProducts.setAdapter(this.adapter);
        this.gridProducts.setOnItemClickListener(this.onGridItemClick);
        view.findViewById(R.id.btn_filter).setOnClickListener(this.onBtnFilterClick);
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on each start, so coming back from a product detail screen reloads the list from
        // the first page.
        this.reload();
    }

    void reload()
    {
        // A reload while a page is loading is dropped, not queued.
        if(this.loading)
            return;

        this.page = -1;
        this.adapter.clear();
        this.loadMore();
    }

    void loadMore(){
        if(this.loading)
            return;

        this.loading = true;
        this.adapter.notifyLoadingBegins();
        // Requests page+1: after a reload page is -1, so page 0 is asked for; once a response sets
        // page to 2, the next footer tap asks for 3.
        ProductInfo.list(Account.getCurrentAccount().CompanyID,this.page + 1, this.keywords, this.params, this.onLoadMoreComplete);
    }

    ProductFilterDialog.OnConfirmListener onFilterConfirmed = new ProductFilterDialog.OnConfirmListener() {
        @Override
        public void onFilterConfirmed(String keywords, Map<String, Integer> params) {
            ProductLibraryFragment.this.keywords = keywords;
            ProductLibraryFragment.this.params = params;
            ProductLibraryFragment.this.reload();
        }
    };

    View.OnClickListener onBtnFilterClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!ProductLibraryFragment.this.loading){
                ProductLibraryFragment.this.filterDlg.show(ProductLibraryFragment.this.getFragmentManager(), null);
            }
        }
    };

    ResultCallback<DataPage<ProductInfo>> onLoadMoreComplete = new ResultCallback<DataPage<ProductInfo>>() {
        @Override
        public void onResult(Boolean succeed, String message, DataPage<ProductInfo> data) {
            // Cleared before the success check so a failed request frees the grid; page stays as
            // it was, so the next footer tap retries the same page.
            ProductLibraryFragment.this.loading = false;
            ProductLibraryFragment.this.adapter.notifyLoadingFinished();
            if(succeed){
                ProductLibraryFragment.this.page = data.CurrentPage;
                ProductLibraryFragment.this.adapter.appendData(data.data);
            }
        }
    };

    AdapterView.OnItemClickListener onGridItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if(loading)
                return;

            // Id -1 is the adapter's footer slot.
            if(id==-1 ){
                ProductLibraryFragment.this.loadMore();
            }
            else {
                ProductInfo product = ProductLibraryFragment.this.adapter.getProduct(position);
                Intent itnt = new Intent(getActivity(), ProductDetailActivity.class);
                // The product goes to the detail screen as the "data" extra.
                itnt.putExtra("data", product);
                startActivity(itnt);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }
}
