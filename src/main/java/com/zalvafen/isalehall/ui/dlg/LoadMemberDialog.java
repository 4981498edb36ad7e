/*
 * Shows the member phone numbers of the current account in a checkable list and hands the chosen
 * set back to a Listener. On each resume, loadResources asks the listener for a CRMInfo, fetches
 * TelData for its AccountNumber and refreshes listAdapter. Each row's checkbox adds or removes its
 * TelData in the shared selectedDatas set, and a header checkbox selects or clears every row.
 * checkSelectionState keeps the header checkbox and its drawable in step with the set, and uses
 * allSelectBtnLock so its own updates do not re-run the select-all logic. The listener must be set
 * before the dialog resumes, because it is called without a null check.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.TelData;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.ResultCallback;

public class LoadMemberDialog extends BaseDialog {
    /**
     * Callbacks supplied by the host. onRequestCRMInfo may return null, in which case an empty
     * CRMInfo is used, and onDataSelected receives the selection when confirm is pressed.
     */
    public interface Listener {
        CRMInfo     onRequestCRMInfo();     // 获取当前 CRMInfo
        void        onDataSelected(final Set<TelData> selected);
    }
    Listener    listener;
    CheckBox    allSelectBtn;
    // 刷新全选按钮状态时屏蔽其选中事件
    Boolean     allSelectBtnLock = false;
    /**
     * Rows shown by listAdapter. This is null until the first successful load, and getCount
     * reports that as zero rows.
     */
    List<TelData>       teldata;
    /**
     * Selected rows, shared by the row checkboxes, the header checkbox and the confirm handler. It
     * is never cleared, so selections stay in it across a reload in onResume.
     */
    Set<TelData>        selectedDatas = new HashSet<TelData>();
    ListView    listTel;
    Boolean     allSelected;
    //-----------------------------------------------------
    //  Methods
    //-----------------------------------------------------
    public void     setListener(Listener lis) {
        listener = lis;
    }
    boolean           isDataSelected;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View	view = inflater.inflate(R.layout.dlg_numbertel_list, null);
        ImageButton	close = (ImageButton)view.findViewById(R.id.btn_back);
        close.setOnClickListener(onBackClick);
        listTel = (ListView)view.findViewById(R.id.list_members);
        listTel.setAdapter(listAdapter);
        Button confirmBtn = (Button) view.findViewById(R.id.btn_confirm);
        allSelectBtn = (CheckBox) view.findViewById(R.id.btn_allselect);
        allSelected = false;

        // 全选 / 全不选
        allSelectBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checkSelectionState sets this checkbox it holds the lock, so this branch is
                // skipped. Without the lock, checking the header because one row is selected would
                // select every row.
                if(!allSelectBtnLock) {
                    if (isChecked) {
                        // Bounded by getCount, which is zero while teldata is null, so teldata.get
                        // is not reached before data loads.
                        for (int i=0; i<listAdapter.getCount(); i++) {
                            selectedDatas.add(teldata.get(i));
                        }
                        listAdapter.notifyDataSetChanged();
                        allSelected = true;
                    } else {
                        for (int i=0; i<listAdapter.getCount(); i++) {
                            selectedDatas.remove(teldata.get(i));
                        }
                        listAdapter.notifyDataSetChanged();
                        allSelected = false;
                    }
                    checkSelectionState();
                }
            }
        });
        // Click Event
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Onconfirm();
            }
        });
        return view;
    }

    private void Onconfirm(){
        // Hands over the live set itself, and the dialog stays open afterwards.
        listener.onDataSelected(selectedDatas);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        // Runs on every resume, so the list is fetched again whenever the dialog returns to the
        // foreground.
        loadResources();
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    // 创建选择号码显示列表
    BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return teldata == null ? 0 : teldata.size();
        }
        @Override
        public Object getItem(final int position) {
            return teldata.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listnumber, null);
            }
            final TelData data = teldata.get(position);
            TextView	subProdname = (TextView) convertView.findViewById(R.id.text_subProdname);
            subProdname.setText("   " + data.subProdname);
            TextView	areaCode = (TextView) convertView.findViewById(R.id.text_areaCode);
            areaCode.setText(data.areaCode);
            TextView	subProdAccNbr = (TextView) convertView.findViewById(R.id.text_subProdAccNbr);
            subProdAccNbr.setText(data.subProdAccNbr);
            TextView	statusName = (TextView) convertView.findViewById(R.id.text_statusName);
            statusName.setText(data.statusName);
            CheckBox selectBtn = (CheckBox) convertView.findViewById(R.id.btn_select);
            //前台显示被选中的行
            selectBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedDatas.add(data);
                    } else {
                        selectedDatas.remove(data);
                    }
                    checkSelectionState();
                }
            });

            // Set after the listener is attached. If this toggles the box, the listener's add or
            // remove matches what the set already holds, so only its checkSelectionState call has
            // an effect.
            isDataSelected = selectedDatas.contains(data);
            selectBtn.setChecked(isDataSelected);
            return convertView;
        }

    };

    // 处理按钮响应
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoadMemberDialog.this.dismiss();
        }

    };

    // 读取成员号码数据，并填写到列表中
    void loadResources()
    {

        CRMInfo crminfo = listener.onRequestCRMInfo();
        if (crminfo == null) {
            // An empty CRMInfo keeps the AccountNumber read below from failing on a null result.
            crminfo = new CRMInfo();
        }
        TelData.getTelData(crminfo.AccountNumber, new ResultCallback<List<TelData>>() {
            @Override
            public void onResult(Boolean succeed, String message, List<TelData> data) {
                if (succeed) {

                    teldata = data;
                    listAdapter.notifyDataSetChanged();
                    return;

                }
                // On failure teldata keeps its earlier value and the list is left unchanged.
                new AlertDialog.Builder(getActivity())
                        .setMessage("没有可选的成员号码！")
                        .show();
            }
        });
    }
    void    checkSelectionState() {
        if (teldata != null && selectedDatas != null) {
            allSelectBtnLock = true;
            // Example with 5 numbers: 2 selected gives a checked box with button_checkmisc, and 5
            // selected gives a checked box with button_checkmark. 0 selected gives an unchecked
            // box with button_checkmisc, because 0 differs from 5.
            allSelectBtn.setChecked(selectedDatas.size() > 0);
            if (selectedDatas.size() != teldata.size()) {
                allSelectBtn.setButtonDrawable(R.drawable.button_checkmisc);
            } else {
                allSelectBtn.setButtonDrawable(R.drawable.button_checkmark);
            }
            allSelectBtnLock = false;
        } else {
            // Before any data has loaded, the plain checkmark drawable is used.
            allSelectBtn.setButtonDrawable(R.drawable.button_checkmark);
        }
    }
}
