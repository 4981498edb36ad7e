/*
 * Lets the user enter a business number, look up the matching customer record on the server, and
 * show the result. A lookup can start three ways: the check button, a scanned ID card, or a number
 * returned by the detail web page. While a lookup runs, the input is disabled and a progress view
 * shows. On success the record is stored and the group is notified through notifyDataChanged; on
 * failure the record is cleared and a button to create a customer appears. getData sends the
 * stored record, with the number currently typed, as JSON.
 */
package com.zalvafen.isalehall.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ActionFormData;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReadingInterface;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;

import network.ResultCallback;

public class InputBusinessNumberInfo extends InputViewController {
    IDCardInfoListener idCardInfoListener;
    InputtedNumberListener inputtedNumberListener;
    EditText editBusinessNumber;
    FrameLayout flBussinessNumber;
    View groupDetail;
    TextView textCustomerName;
    TextView textIdentityName;
    TextView textIdentityNumber;
    View btnCheck;
    View progressLoading;
    View groupStatus;
    TextView textStatus;
    View btnCreateCustomer;

    /**
     * Set only by a successful ID card scan; createNewCustomer needs it before it opens the
     * new-customer page.
     */
    IDCardInfo selectedCardInfo;
    /**
     * Starts at 2 and is switched to 1 only when the detail web page returns a number.
     */
    int userType = 2;
    /**
     * Holds the last looked-up record. It becomes null after a failed lookup, and getData replaces
     * a null record with a fresh one.
     */
    CRMInfo crmInfo = new CRMInfo();


    public InputBusinessNumberInfo(Context context, ActionFormData inputData) {
        super(context, inputData);
    }

    /**
     * Returns null until onCreateView has run, because the edit field does not exist before then.
     */
    public String getInputtedNumber() {
        return editBusinessNumber == null ? null : editBusinessNumber.getText().toString();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ActionFormData inputData) {
        View view = inflater.inflate(R.layout.action_input_businessnumber, null);

        editBusinessNumber = (EditText) view.findViewById(R.id.edit_businessnumber);
        flBussinessNumber = (FrameLayout)view.findViewById(R.id.fl_businessnumber);

        groupDetail = view.findViewById(R.id.group_detail);
        textCustomerName = (TextView) groupDetail.findViewById(R.id.text_customer_name);
        textIdentityName = (TextView) groupDetail.findViewById(R.id.text_identity_name);
        textIdentityNumber = (TextView) groupDetail.findViewById(R.id.text_identity_number);

        btnCheck = view.findViewById(R.id.btn_check);
        progressLoading = view.findViewById(R.id.progress_loading);
        textStatus = (TextView) view.findViewById(R.id.text_status);

        groupStatus = view.findViewById(R.id.group_status);
        btnCreateCustomer = view.findViewById(R.id.btn_create_customer);

        view.findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanIDCard();
            }
        });
        view.findViewById(R.id.btn_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCRMInfoDetail();
            }
        });
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCRMInfo();
            }
        });
        editBusinessNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Fires for every edit, including the setText calls made by a scan, setData and
                // the detail page.
                if (inputtedNumberListener != null)
                    inputtedNumberListener.onInputtedNumberChanged(s.toString());
            }
        });
        btnCreateCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewCustomer();
            }
        });

        return view;
    }

    public CRMInfo getCRMInfo() {
        return crmInfo;
    }

    /**
     * Returns the int boxed as an Integer.
     */
    public Object getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setOnIDCardSelectedListener(IDCardInfoListener lis) {
        idCardInfoListener = lis;
    }

    public void setOnInputtedNumberChangedListener(InputtedNumberListener listener) {
        inputtedNumberListener = listener;
    }

    void scanIDCard() {
        // Copies the card number into the field, then starts a lookup, then tells the card
        // listener. Because setText fires the text watcher, the number listener is told before the
        // lookup starts.
        new IDCardListDialog(new IDCardReadingInterface() {
            @Override
            public void onReadResult(IDCardInfo cardInfo) {
                selectedCardInfo = cardInfo;
                editBusinessNumber.setText(cardInfo.idNumber);
                checkCRMInfo();

                if (idCardInfoListener != null) {
                    idCardInfoListener.onIDCardSelected(cardInfo);
                }
            }
        }).show(getFragmentManager(), null);
    }

    void checkCRMInfo() {
        // Hides the check button and disables the field so the number can't be changed or looked
        // up twice while the request is pending; the callback undoes both.
        btnCheck.setVisibility(View.GONE);
        progressLoading.setVisibility(View.VISIBLE);
        editBusinessNumber.setEnabled(false);
        groupDetail.setVisibility(View.GONE);
        groupStatus.setVisibility(View.VISIBLE);
        textStatus.setText("正在加载");
        btnCreateCustomer.setVisibility(View.GONE);

        CRMInfo.checkCRMInfo(editBusinessNumber.getText().toString(), new ResultCallback<CRMInfo>() {
            @Override
            public void onResult(Boolean succeed, String message, CRMInfo data) {
                btnCheck.setVisibility(View.VISIBLE);
                progressLoading.setVisibility(View.GONE);
                editBusinessNumber.setEnabled(true);
                // Only a successful lookup notifies the group. A failure drops the earlier
                // customer, shows the server message and offers to create a customer.
                if (succeed) {
                    setCRMInfo(data);
                    notifyDataChanged();
                } else {
                    crmInfo = null;
                    textStatus.setText(message);
                    btnCreateCustomer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Checks only that the field is not empty. It does not require a successful lookup.
     */
    @Override
    public String checkDataError(InputGroupController group) {
        return editBusinessNumber.getText().toString().length() == 0 ? "请填写业务号码" : null;
    }

    /**
     * A null record hides the details, shows the create-customer button and sets a not-found
     * status; a non-null record hides the status group and fills the three detail fields.
     */
    void setCRMInfo(CRMInfo data) {
        crmInfo = data;

        if (data != null) {
            groupStatus.setVisibility(View.GONE);
            groupDetail.setVisibility(View.VISIBLE);

            textCustomerName.setText(crmInfo.CustomerName);
            textIdentityNumber.setText(crmInfo.IdentityNumber);
            textIdentityName.setText(crmInfo.IdentityName);

        } else {
            groupDetail.setVisibility(View.GONE);
            btnCreateCustomer.setVisibility(View.VISIBLE);
            textStatus.setText("未查询到客户信息");
        }
    }

    void showCRMInfoDetail() {
        // The URL path carries the server address, the encoded token from Server.makeEncStr, the
        // current account ID and the typed number, and always asks for the wide layout.
        String url = String.format("%s/index.php/api/Storewap/index/client/phone/verify/%s/userid/%d/layout/wide/number/%s",
                Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID, editBusinessNumber.getText().toString());
        WebContentDialog dlg = new WebContentDialog();
        dlg.setUrl(url);
        dlg.setWantsWideWindow(true);
        dlg.show(getFragmentManager(), null);
        dlg.setOnResultListener(new WebContentDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                // A number returned by the page marks the user type as 1, replaces the field text
                // and starts a new lookup.
                userType = 1;
                editBusinessNumber.setText(result);
                checkCRMInfo();
            }
        });
    }

    @Override
    public Object getData() {
        if (crmInfo == null) {
            crmInfo = new CRMInfo();
        }
        // The typed number is copied in on every call, so a number is sent even if no lookup has
        // succeeded.
        crmInfo.AccountNumber = editBusinessNumber.getText().toString();

        return crmInfo.toJSON();
    }

    @Override
    public void setData(Object data) {
        // Values of any other type are ignored. The number is set first, then the record is shown,
        // without a lookup.
        if (data instanceof CRMInfo) {
            editBusinessNumber.setText(((CRMInfo) data).AccountNumber);
            setCRMInfo((CRMInfo) data);
        }
    }

    public interface IDCardInfoListener {
        void onIDCardSelected(IDCardInfo cardInfo);
    }

    public interface InputtedNumberListener {
        void onInputtedNumberChanged(String number);
    }

    public boolean hasNumberInputted() {
        return editBusinessNumber.getText().length() > 0;
    }

    public void focusNumberInputControl() {
        editBusinessNumber.requestFocus();
        InputMethodManager ims = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the soft keyboard with no extra show options.
        ims.showSoftInput(editBusinessNumber, 0);
    }

    void createNewCustomer() {
        // Without a scanned card, a scan is opened instead; its result starts a lookup, not
        // customer creation.
        if (selectedCardInfo == null) {
            scanIDCard();
            return;
        }

        // The use_pad_ui resource picks the wide or narrow web layout.
        boolean isTablet = getContext().getResources().getBoolean(R.bool.use_pad_ui);
        String layout = isTablet ? "wide" : "narrow";

        String url = String.format("%s/index.php/api/Storewap/newCustAdd/client/phone/verify/%s/userid/%d/layout/%s/number/%s",
                Server.ServerAddress, Server.makeEncStr(), Account.getCurrentAccount().ID, layout, editBusinessNumber.getText().toString());
        // No result listener is set, so nothing here updates after the customer is created.
        WebContentDialog webDlg = new WebContentDialog();
        webDlg.setUrl(url);
        webDlg.setWantsWideWindow(true);
        webDlg.show(getFragmentManager(), null);
    }
}
