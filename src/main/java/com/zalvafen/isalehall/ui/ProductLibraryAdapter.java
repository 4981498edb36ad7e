/*
 * Backs a product grid whose last slot is always a shared load-more footer after the product
 * cells. appendData and clear change the list and redraw the grid. The fragment calls
 * notifyLoadingBegins and notifyLoadingFinished to switch the footer between its busy and idle
 * looks.
 */
package com.zalvafen.isalehall.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.net.Server;

import java.util.ArrayList;
import java.util.List;

import utility.ImageAsyncLoader;

public class ProductLibraryAdapter extends BaseAdapter {
    /**
     * Products in display order; the slot right after the last one is the footer.
     */
    ArrayList<ProductInfo> data = new ArrayList<>();
    /**
     * Single footer view, made on first request and reused for every later footer slot.
     */
    View loadMoreCell;

    @Override
    public int getCount() {
        // One extra slot for the footer: 3 products give a count of 4, with position 3 as the
        // footer.
        return data.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return (i<this.data.size()) ? data.get(i) : null;
    }

    public ProductInfo getProduct(int i) {
        return (i<this.data.size()) ? data.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // -1 marks the footer; the fragment's click handler relies on it to tell a load-more tap
        // from a product tap.
        return (i<this.data.size()) ? data.get(i).ID : -1;
    }

    public void appendData(List<ProductInfo> data){
        this.data.addAll(data);
        this.notifyDataSetChanged();
    }

    public void clear(){
        this.data.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(i<this.data.size()){
            // A recycled view may be the shared footer; filling it as a product cell would wreck
            // the footer, so a fresh cell is inflated instead.
            if(view==null || view==this.loadMoreCell){
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_product_cell, null);
                ((ImageAsyncLoader)view.findViewById(R.id.image_thumb)).setEmptyImageResource(R.drawable.icon_no_data);
            }
            ImageAsyncLoader imageThumb = (ImageAsyncLoader)view.findViewById(R.id.image_thumb);
            TextView textTitle = (TextView)view.findViewById(R.id.text_title);
            TextView textPrice = (TextView)view.findViewById(R.id.text_price);

            ProductInfo product = this.data.get(i);
            textTitle.setText(product.Name);
            textPrice.setText(String.format("¥%.2f", product.Price));
            imageThumb.loadUrl(Server.ServerAddress + product.Picture);

            return view;
        }
        else{
            if(this.loadMoreCell == null){
                this.loadMoreCell = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_product_loadmore, null);
                // Puts the new footer in its idle state, since notifyLoadingBegins did nothing
                // while it was null.
                this.notifyLoadingFinished();
            }
            return this.loadMoreCell;
        }
    }

    /**
     * Both notify methods only switch the footer's label, arrow image and spinner, and do nothing
     * before the footer exists.
     */
    void notifyLoadingBegins(){
        if(this.loadMoreCell != null){
            TextView textTitle = (TextView)this.loadMoreCell.findViewById(R.id.text_title);
            textTitle.setText("载入中");
            this.loadMoreCell.findViewById(R.id.image_more).setVisibility(View.INVISIBLE);
            this.loadMoreCell.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
        }
    }

    void notifyLoadingFinished(){
        if(this.loadMoreCell != null){
            TextView textTitle = (TextView)this.loadMoreCell.findViewById(R.id.text_title);
            textTitle.setText("加载更多");
            this.loadMoreCell.findViewById(R.id.image_more).setVisibility(View.VISIBLE);
            this.loadMoreCell.findViewById(R.id.progress_loading).setVisibility(View.INVISIBLE);
        }
    }
}
