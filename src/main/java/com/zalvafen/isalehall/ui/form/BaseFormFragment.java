/*
 * Base for form pages that edit one shared OrderInfo. The host passes the order in with
 * setOrderInfo, which repaints the page through refresh, and subclasses report edits to a single
 * listener through notifyOrderInfoChanged. checkError returns null here, meaning no error.
 * fillData and refresh do nothing unless a subclass overrides them.
 */
package com.zalvafen.isalehall.ui.form;

import android.app.Fragment;

import com.zalvafen.isalehall.net.OrderInfo;

public class BaseFormFragment extends Fragment {

    public static interface Listener {
        void onOrderChanged(BaseFormFragment frag);
    }

    private OrderInfo orderInfo = new OrderInfo();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOrderInfo(OrderInfo info) {
        this.orderInfo = info;
        refresh();
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    protected void notifyOrderInfoChanged() {
        if (listener != null)
            listener.onOrderChanged(this);
    }
    
    public String checkError() {
        return null;
    }
    
    public void refresh() {

    }

    public void fillData() {

    }

}
