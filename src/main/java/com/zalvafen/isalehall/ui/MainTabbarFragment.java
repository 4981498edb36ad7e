/*
 * Runs a vertical tab bar in which each child of the tab-button group selects its index on
 * touch-down, and a cursor view slides to the selected tab. setSelectedTabIndex updates the
 * buttons' selected states, animates or places the cursor, stores the index and then tells the
 * Listener through onTabChanged. Touching the tab that is already selected calls
 * onSelectedTabClicked first and then onTabChanged. The badge setters toggle indicator views and
 * need the fragment's view to exist.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zalvafen.isalehall.R;
import com.umeng.analytics.MobclickAgent;

public class MainTabbarFragment extends Fragment {
    private View cursorSelectedTab;
    /**
     * -1 means no tab is selected yet, so the first call to setSelectedTabIndex places the cursor
     * without animating it.
     */
    private int selectedTabIndex = -1;
    private ViewGroup groupTabButtons;

    public interface Listener {
        void onSelectedTabClicked(MainTabbarFragment tabbar, int index);

        void onTabChanged(MainTabbarFragment tabbar, int index);
    }

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a non-null container, inflate attaches the layout to it and returns the container,
        // so the lookups below search the container.
        View view = inflater.inflate(R.layout.main_tabbar, container);
        groupTabButtons = (ViewGroup) view
                .findViewById(R.id.group_tab_buttons);
        cursorSelectedTab = view.findViewById(R.id.cursor_selected_tab);

        for (int i = 0; i < groupTabButtons.getChildCount(); i++) {
            final int index = i;
            groupTabButtons.getChildAt(i).setOnTouchListener(
                    new View.OnTouchListener() {

                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only the initial press selects a tab, and returning true consumes
                            // it.
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                return false;
                            }
                            setSelectedTabIndex(index);
                            return true;
                        }
                    });
        }
        // Selects the first tab; a listener set before onCreateView gets onTabChanged for index 0.
        setSelectedTabIndex(0);
        return view;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public void setSelectedTabIndex(int idx) {
        // A repeat selection still continues below, so the listener gets onSelectedTabClicked and
        // then onTabChanged.
        if (idx == selectedTabIndex && listener != null) {
            listener.onSelectedTabClicked(this, idx);
        }

        for (int i = 0; i < groupTabButtons.getChildCount(); i++) {
            groupTabButtons.getChildAt(i).setSelected(i == idx);
        }

        boolean oldIndexVaild = selectedTabIndex >= 0
                && selectedTabIndex < groupTabButtons.getChildCount();
        boolean newIndexValid = idx >= 0
                && idx < groupTabButtons.getChildCount();

        // With both indexes in range, the cursor slides over 200 ms from the old tab's Y to the
        // new one's, and fillAfter keeps it there. For example, going from a tab at y=0 to one at
        // y=120 moves the cursor from 0 to 120.
        if (oldIndexVaild && newIndexValid) {
            cursorSelectedTab.setVisibility(View.VISIBLE);
            float oldY = groupTabButtons.getChildAt(selectedTabIndex).getY();
            float newY = groupTabButtons.getChildAt(idx).getY();

            TranslateAnimation trans = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.ABSOLUTE, oldY, Animation.ABSOLUTE, newY);
            trans.setDuration(200);
            trans.setInterpolator(getActivity(),
                    android.R.anim.accelerate_decelerate_interpolator);
            trans.setFillAfter(true);

            cursorSelectedTab.startAnimation(trans);

        } else if (newIndexValid) {
            cursorSelectedTab.setVisibility(View.VISIBLE);
            cursorSelectedTab.setY(groupTabButtons.getChildAt(idx).getY());
        } else {
            // An index out of range, such as -1, hides the cursor, but it is still stored and
            // reported below.
            cursorSelectedTab.setVisibility(View.GONE);
        }

        selectedTabIndex = idx;
        if (listener != null) {
            listener.onTabChanged(this, idx);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * Calls getView(), so it works only after onCreateView has run.
     */
    public void setMessageBadget(boolean show) {
        getView().findViewById(R.id.badget_message).setVisibility(
                show ? View.VISIBLE : View.GONE);
    }

    public void setOrderBadget(boolean show) {
        getView().findViewById(R.id.badget_order).setVisibility(
                show ? View.VISIBLE : View.GONE);
    }
}
