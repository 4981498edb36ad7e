/*
 * A dialog for browsing a server-side, paged list of phone numbers filtered by rank, network and
 * keywords, reserving numbers by tapping them, and returning the reserved ones to a listener.
 * onCreateView binds the views and starts reload(), and onReloadCompleted rebuilds the grid from
 * each page. A tap on a grid cell calls addNumber or removeNumber, which lock or unlock the number
 * remotely and, on success, add or remove a row in the selecting list. Grid cells and selecting
 * rows are both tagged with their NumberInfo, so findViewWithTag (which matches by equals) links
 * one to the other. The operating flag lets only one lock or unlock run at a time.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.DataPage;
import com.zalvafen.isalehall.net.NumberInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

import utility.Metrics;

public class NumberListDialog extends BaseDialog {

    /**
     * Passed unchanged to NumberInfo.list as its own argument, separate from selectedNetwork. Only
     * the two-argument constructor changes it; otherwise it stays 1.
     */
    int netType = 1;

    /**
     * The index into this array is the selectedNetwork value that getSelectedNetworkType maps to a
     * plan type, so the order must stay 0 = all, 1 = 3G, 2 = 4G.
     */
    String[] networkNames = {"全部网络", "省内CRM(3G)", "集团CRM(4G)"};
    /**
     * The chosen index is sent to the server as selectedRank; index 0 is the all-numbers entry.
     */
    String[] rankNames = {"全部号码", "一级号码", "二级号码", "三级号码", "四级号码", "五级号码", "六级号码",
            "七级号码", "八级号码", "九级号码", "十级号码"};

    boolean isUsingPadUI;

    TextView textRankName;
    TextView textNetworkName;
    EditText editKeywords;

    View groupNumbers;
    View progressLoadingNumbers;
    Button btnConfirm;
    ViewGroup groupNumberItems;

    LinearLayout groupSelectingNumbers;

    ScrollView scrollSelectingNumbers;

    /**
     * Starts as a no-op, so confirming works before any listener is supplied. setListener(null)
     * relies on the null check in the confirm handler.
     */
    OnNumberSelectedListener listener = new OnNumberSelectedListener() {
        @Override
        public void onNumberSelected(List<NumberInfo> selectedNumbers) {
        }
    };

    /**
     * Zero-based index of the last loaded page, and reload() requests currentPage + 1. With
     * TotalPages 3, the reloads request pages 1, 2 and 3. The third reply gives CurrentPage 3 >=
     * 3, which resets this to 0, so the next reload asks for page 1 again.
     */
    int currentPage;

    int selectedRank;

    int selectedNetwork;

    /**
     * Inverse of the switch in onCreateView: 1 maps to CRM3G, 2 maps to CRM4G, and 0 or any other
     * value maps to All.
     */
    NumberInfo.PlanType getSelectedNetworkType() {
        NumberInfo.PlanType val;
        switch (selectedNetwork) {
        case 1:
            val = NumberInfo.PlanType.CRM3G;
            break;
        case 2:
            val = NumberInfo.PlanType.CRM4G;
            break;
        default:
            val = NumberInfo.PlanType.All;
        }
        return val;
    }

    /**
     * 打开对话框时预先选中的网络类型
     * */
    NumberInfo.PlanType limitedPlanType = NumberInfo.PlanType.All;

    /**
     * True while a lock or unlock request is outstanding. Taps during that time are dropped, not
     * queued, because addNumber and removeNumber return early.
     */
    boolean operating;


    public NumberListDialog() {
    }

    public NumberListDialog(int netType, OnNumberSelectedListener lis) {
        this.netType = netType;
        this.listener = lis;
    }

    /**
     * Only read in onCreateView, so it must be set before the view is created to affect the
     * preselected network.
     */
    public void selLimitedPlanType(NumberInfo.PlanType tp) {
        limitedPlanType = tp;
    }

    public NumberInfo.PlanType getLimitedPlanType() {
        return limitedPlanType;
    }

    public void setListener(OnNumberSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * groupBanner is only assigned in onCreateView, so calling this or setBannerVisible earlier
     * dereferences null.
     */
    public boolean isBannerVisible() {
        return groupBanner.getVisibility() == View.VISIBLE;
    }

    public void setBannerVisible(boolean val) {
        groupBanner.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isUsingPadUI = true;
        View view;
        if (isUsingPadUI) {
            view = inflater.inflate(R.layout.dlg_number_list, null);
        } else {
            view = inflater.inflate(R.layout.dlg_number_list_lite, null);
        }

        textRankName = (TextView) view.findViewById(R.id.text_number_type);
        textNetworkName = (TextView) view.findViewById(R.id.text_network_type);
        editKeywords = (EditText) view.findViewById(R.id.edit_keywords);
        groupNumbers = view.findViewById(R.id.group_numbers);
        groupBanner = view.findViewById(R.id.group_banner);
        progressLoadingNumbers = view.findViewById(R.id.progress_loading);
        btnConfirm = (Button) view.findViewById(R.id.btn_confirm);
        groupNumberItems = (ViewGroup) view.findViewById(R.id.group_number_items);
        groupSelectingNumbers = (LinearLayout) view.findViewById(R.id.group_selecting_numbers);
        scrollSelectingNumbers = (ScrollView) view.findViewById(R.id.scroll_selecting_numbers);

        view.findViewById(R.id.btn_reload).setOnClickListener(onReloadClick);
        view.findViewById(R.id.btn_select_number_type).setOnClickListener(onSelectNumberTypeClick);
        view.findViewById(R.id.btn_select_network_type).setOnClickListener(onSelectNetworkTypeClick);
        view.findViewById(R.id.btn_search).setOnClickListener(onBtnSearchClick);
        view.findViewById(R.id.btn_confirm).setOnClickListener(onBtnConfirmClick);
        editKeywords.setOnEditorActionListener(onKeywordsAction);

        // Rank always starts at the all-numbers entry, and the network comes from limitedPlanType.
        // Every time the view is created, earlier filter choices are discarded.
        selectedRank = 0;
        textRankName.setText(rankNames[0]);

        switch (limitedPlanType) {
        case CRM3G:
            selectedNetwork = 1;
            break;
        case CRM4G:
            selectedNetwork = 2;
            break;
        default:
            selectedNetwork = 0;
        }

        textNetworkName.setText(networkNames[selectedNetwork]);

        // currentPage is not reset here, so a recreated view continues from the stored page.
        reload();

        return view;
    }

    View.OnClickListener onReloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reload();
        }
    };

    View.OnClickListener onBtnSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new query restarts at page 1 rather than continuing from the page of the previous
            // query.
            currentPage = 0;
            reload();
        }
    };

    TextView.OnEditorActionListener onKeywordsAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true for every action id, so any editor action consumes the event and runs a
            // fresh search from page 1.
            currentPage = 0;
            reload();
            return true;
        }
    };

    View.OnClickListener onSelectNetworkTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker's item index equals the index in networkNames, so it can be passed
            // straight to setNetwork.
            new AlertDialog.Builder(getActivity()).setItems(networkNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setNetwork(which);
                }
            }).show();
        }
    };

    View.OnClickListener onSelectNumberTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity()).setItems(rankNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setRank(which);
                }
            }).show();
        }
    };

    /**
     * network must be a valid index into networkNames (0 to 2). Changing the filter resets paging
     * to the first page.
     */
    void setNetwork(int network) {
        selectedNetwork = network;
        textNetworkName.setText(networkNames[network]);
        currentPage = 0;
        reload();
    }

    void setRank(int rank) {
        selectedRank = rank;
        textRankName.setText(rankNames[rank]);
        currentPage = 0;
        reload();
    }

    /**
     * Disables the keyword field and shows the spinner until the callback arrives, and clears the
     * grid immediately. On failure the grid stays empty, the message is ignored and currentPage
     * keeps its old value.
     */
    void reload() {
        editKeywords.setEnabled(false);
        groupNumbers.setVisibility(View.GONE);
        progressLoadingNumbers.setVisibility(View.VISIBLE);
        groupNumberItems.removeAllViews();
        NumberInfo.list(Account.getCurrentAccount().CompanyID, getSelectedNetworkType(), netType, selectedRank, currentPage + 1, editKeywords.getText().toString(), new ResultCallback<DataPage<NumberInfo>>() {
            @Override
            public void onResult(Boolean succeed, String message, DataPage<NumberInfo> page) {
                editKeywords.setEnabled(true);
                groupNumbers.setVisibility(View.VISIBLE);
                progressLoadingNumbers.setVisibility(View.GONE);
                if (succeed) {
                    // Wraps to 0 after the last page so the reload button cycles through pages.
                    // Otherwise the server's page number is stored, so the next reload asks for
                    // the following page.
                    if (page.CurrentPage >= page.TotalPages) {
                        currentPage = 0;
                    } else {
                        currentPage = page.CurrentPage;
                    }

                    onReloadCompleted(page.data);
                }
            }
        });
    }

    /**
     * Builds one cell per number and tags it with the NumberInfo. A cell whose number already has
     * a row in the selecting list starts selected, so reserved numbers stay highlighted after
     * paging or filtering.
     */
    void onReloadCompleted(List<NumberInfo> numbers) {
        groupNumberItems.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        int itemWidth = Metrics.dpToPixel(getActivity(), 160);
        int itemHeight = Metrics.dpToPixel(getActivity(), 50);
        int gap = Metrics.dpToPixel(getActivity(), 5);

        for (NumberInfo number: numbers) {
            View itemView = inflater.inflate(R.layout.view_number_selection_cell, null);
            itemView.setPadding(gap, gap, gap, gap);
            itemView.setTag(number);

            if (groupSelectingNumbers.findViewWithTag(number) != null) {
                itemView.setSelected(true);
            }

            TextView textTitle = (TextView) itemView.findViewById(R.id.text_title);
            textTitle.setText(NumberInfo.formatCellphoneNumber(number.Phone));

            TextView textPrefund = (TextView) itemView.findViewById(R.id.text_prefund);
            textPrefund.setText(String.format("预存 ¥%.2f", number.Prefund));

            TextView textMinconsum = (TextView) itemView.findViewById(R.id.text_minconsum);
            textMinconsum.setText(String.format("保底 ¥%.2f", number.MinimumConsumption));

            // The cell content is 160x50 dp, plus 5 dp padding on each side, giving 170x60 dp.
            // Adding 5 dp margins on every side means each cell takes 180x70 dp of the container.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(itemWidth + gap * 2, itemHeight + gap * 2);
            lp.rightMargin = gap;
            lp.leftMargin = gap;
            lp.bottomMargin = gap;
            lp.topMargin = gap;

            groupNumberItems.addView(itemView, lp);
            itemView.setOnClickListener(onItemClick);
        }
    }

    View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cell's selected state, which is set only after a successful lock, decides
            // whether a tap reserves or releases the number.
            if (v.isSelected()) {
                removeNumber((NumberInfo) v.getTag());
            } else {
                addNumber((NumberInfo) v.getTag());
            }
        }
    };

    View groupBanner;

    /**
     * Covers the cell with its own spinner and a modal LoadingDialog while NumberInfo.lock runs.
     * On success the cell becomes selected and onNumberLocked adds a row; on failure only the
     * cell's look is restored.
     */
    void addNumber(final NumberInfo number) {
        if (operating) {
            return;
        }
        operating = true;
        final View optionItem = groupNumberItems.findViewWithTag(number);
        optionItem.findViewById(R.id.group_content).setVisibility(View.INVISIBLE);
        optionItem.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);

        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(getFragmentManager(), null);
        NumberInfo.lock(Account.getCurrentAccount().CompanyID, number.Phone, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                // dismissAllowingStateLoss lets the callback close the dialog even if the fragment
                // state has already been saved.
                dlg.dismissAllowingStateLoss();
                operating = false;

                optionItem.findViewById(R.id.group_content).setVisibility(View.VISIBLE);
                optionItem.findViewById(R.id.progress_loading).setVisibility(View.GONE);

                if (succeed) {
                    optionItem.setSelected(true);
                    onNumberLocked(number);
                }
            }
        });
    }

    /**
     * Adds a 50 dp row with a 10 dp top margin for the locked number. The prefund field is
     * prefilled only when Prefund is above 0, so zero or negative amounts leave it blank.
     */
    void onNumberLocked(final NumberInfo number) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.view_selecting_number, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Metrics.dpToPixel(getActivity(), 50));
        lp.topMargin = Metrics.dpToPixel(getActivity(), 10);

        view.setTag(number);

        TextView textTitle = (TextView) view.findViewById(R.id.text_number);
        textTitle.setText(NumberInfo.formatCellphoneNumber(number.Phone));

        TextView textMincomsum = (TextView) view.findViewById(R.id.text_minconsum);
        textMincomsum.setText(String.format("保底消费 ¥%.2f", number.MinimumConsumption));

        if (number.Prefund > 0) {
            EditText editPrefund = (EditText) view.findViewById(R.id.edit_prefund);
            editPrefund.setText(String.valueOf(number.Prefund));
        }

        // Closing a row unlocks the number on the server through removeNumber; the row is removed
        // only if that succeeds.
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeNumber(number);
            }
        });

        groupSelectingNumbers.addView(view, lp);

        // Posting defers the scroll until after the new row is laid out, so FOCUS_DOWN reaches the
        // row just added.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollSelectingNumbers.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Confirm is enabled only while at least one row exists; onNumberUnlocked applies the same
        // rule.
        btnConfirm.setEnabled(groupSelectingNumbers.getChildCount() > 0);
    }

    /**
     * Reached from a grid cell or from a row's close button. The number may not be on the current
     * page, so the grid cell can be absent, hence the null checks.
     */
    void removeNumber(final NumberInfo number) {
        if (operating) {
            return;
        }
        operating = true;

        final View optionItem = groupNumberItems.findViewWithTag(number);
        if (optionItem != null) {
            optionItem.findViewById(R.id.text_title).setVisibility(View.INVISIBLE);
            optionItem.findViewById(R.id.progress_loading).setVisibility(View.VISIBLE);
        }

        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(getFragmentManager(), null);
        NumberInfo.unlock(Account.getCurrentAccount().CompanyID, number.Phone, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                dlg.dismiss();
                operating = false;

                if (optionItem != null) {
                    optionItem.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
                    optionItem.findViewById(R.id.progress_loading).setVisibility(View.GONE);
                }

                if (succeed) {
                    onNumberUnlocked(number);
                }
            }
        });
    }

    /**
     * Removes the row and clears the cell's selection, each only if present, since the cell may
     * belong to another page.
     */
    void onNumberUnlocked(NumberInfo number) {
        View view = groupSelectingNumbers.findViewWithTag(number);
        if (view != null) {
            groupSelectingNumbers.removeView(view);
        }

        view = groupNumberItems.findViewWithTag(number);
        if (view != null) {
            view.setSelected(false);
        }

        btnConfirm.setEnabled(groupSelectingNumbers.getChildCount() > 0);
    }

    /**
     * Collects the tagged NumberInfo of every row in display order and writes the edited prefund
     * into that same object.
     */
    View.OnClickListener onBtnConfirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            List<NumberInfo> selectedNumbers = new ArrayList<NumberInfo>();
            for (int i = 0; i < groupSelectingNumbers.getChildCount(); i++) {
                final View view = groupSelectingNumbers.getChildAt(i);
                final EditText editPrefund = (EditText) view.findViewById(R.id.edit_prefund);

                NumberInfo selectedInfo = (NumberInfo) view.getTag();

                try {
                    // Blank or unparsable text throws, the exception is ignored, and the number
                    // keeps its previous Prefund.
                    selectedInfo.Prefund = Float.parseFloat(editPrefund.getText().toString());
                } catch (Exception e) {
                }

                selectedNumbers.add(selectedInfo);
            }

            if (listener != null) {
                listener.onNumberSelected(selectedNumbers);
            }

            // The dialog closes itself only when the banner is visible; otherwise it stays open
            // after notifying the listener.
            if (isBannerVisible()) {
                dismiss();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Page timing for analytics starts here and is ended in onPause, keyed by the class name.
        MobclickAgent.onPageStart(getClass().getName());
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    /**
     * Receives the reserved numbers in the order their rows appear, with Prefund taken from each
     * row's field.
     */
    public interface OnNumberSelectedListener {
        public void onNumberSelected(List<NumberInfo> selectedNumbers);
    }
}
