/*
 * Row of checkmark options, one per OrderInfo.Type, that sets the order's type when tapped.
 * refresh rebuilds the row from scratch, gives each option an equal share of the width with a 10dp
 * gap between neighbours, and then marks the option that matches the current type. A tap only
 * writes the type and notifies the listener; the highlight moves on the next refresh.
 */
package com.zalvafen.isalehall.ui.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

import java.util.ArrayList;
import java.util.List;

import utility.Metrics;

public class OrderTypeFragment extends BaseFormFragment {

    private LinearLayout group;
    /**
     * Holds only the option views, so buttons.get(i) matches OrderInfo.Type.values()[i]; gap views
     * are in group but not here.
     */
    private List<View> buttons;
    
    @Override
    public void refresh() {

        // group is null until onCreateView, so a setOrderInfo before then just skips the rebuild.
        if (group != null) {
            group.removeAllViews();
            buttons = new ArrayList<View>();

            group.setWeightSum(OrderInfo.Type.values().length);
            LayoutInflater li = LayoutInflater.from(getActivity());
            Metrics.dpToPixel(getActivity(), 10.0f);
            for (int i = 0; i < OrderInfo.Type.values().length; i++) {

                final OrderInfo.Type tp = OrderInfo.Type.values()[i];
                String item = OrderInfo.getNameOfType(tp);

                View view = li.inflate(R.layout.view_option_checkmark, null);

                ((TextView) view.findViewById(R.id.text_title)).setText(item);

                // Zero width with weight 1 gives equal shares; with three types the two gaps take
                // 20dp and each option gets a third of the rest.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1.0f;
                view.setLayoutParams(lp);
                group.addView(view);

                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getOrderInfo().type = tp;
                        notifyOrderInfoChanged();
                    }
                });

                buttons.add(view);
                
                
                // A gap follows every option except the last, so three types give two gaps.
                if (i < OrderInfo.Type.values().length - 1) {
                    View gap = new View(getActivity());
                    // Adds the gap with its width and a height of 0.
                    group.addView(gap, Metrics.dpToPixel(getActivity(), 10.0f), 0);
                }
            }

            updateSelection();
        }
    }

    /**
     * Relies on buttons being in OrderInfo.Type.values() order, which refresh guarantees; selects
     * exactly the option equal to the order's type, or none if the type is null.
     */
    void updateSelection() {
        OrderInfo.Type selectedType = getOrderInfo().type;
        for (int i = 0; i < buttons.size(); i++) {
            OrderInfo.Type tp = OrderInfo.Type.values()[i];
            buttons.get(i).setSelected(tp == selectedType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        group = new LinearLayout(getActivity());
        group.setOrientation(LinearLayout.HORIZONTAL);

        refresh();
        return group;
    }

}
