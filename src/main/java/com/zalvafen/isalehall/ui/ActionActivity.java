/*
 * Runs the sales order entry screen. It wires a customer group, a base info group and a business
 * number group together, and lets the user add any number of sales item groups through a selector
 * dialog, keeping their total price current. On submit, each group is checked in turn and the
 * collected JSON is posted as one order. If the server returns a receipt object, the user may
 * pre-sign it: either through AgreementSigningProcedure, or by registering the receipt and handing
 * off to a signing app whose result comes back through onActivityResult and is uploaded with the
 * stored order and receipt IDs.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.common.AgreementSigningProcedure;
import com.zalvafen.isalehall.inputs.AutoFormInputListener;
import com.zalvafen.isalehall.inputs.InputBaseInfo;
import com.zalvafen.isalehall.inputs.InputBusinessNumberInfo;
import com.zalvafen.isalehall.inputs.InputCustomerInfo;
import com.zalvafen.isalehall.inputs.InputGroupController;
import com.zalvafen.isalehall.inputs.InputViewController;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.ActionListData;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.CompanyInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.People;
import com.zalvafen.isalehall.net.Signature;
import com.zalvafen.isalehall.ui.dlg.ActionSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

/* 销售录单界面 */
public class ActionActivity extends Activity {

    View btnAdd;
    TextView textTotalPrice;
    /**
     * Sales item groups in the order they were added, which is also the order of the posted "data"
     * array; a group enters only after its view is in layoutActions and leaves together with it.
     */
    List<InputGroupController> groupActions;
    LinearLayout layoutActions;
    /**
     * Cached sum of all group prices, rewritten only by updateTotalPrice and posted as the order's
     * Amount.
     */
    float totalPrice = 0;
    // 事前签名的业务ID和凭证ID
    long orderID;
    /**
     * Both IDs are set in openSignatureIntent and read later in onActivityResult, so they must be
     * stored before the signing result arrives.
     */
    int receiptID;
    // 公司事前处理协议时，由协议签名流程签名
    boolean signingAgreements;

    InputCustomerInfo customerInfoGroup;
    InputBaseInfo baseInfo;
    InputBusinessNumberInfo businessNumberInfo;
    LinearLayout layoutCustomerinfo, layoutBaseInfo,layoutBusinessinfo ;
    /**
     * Also called directly from onStart to open the selector automatically.
     */
    View.OnClickListener onBtnAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showAddActionSelector();
        }
    };
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    View.OnClickListener onSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitOrder();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_action);
        btnAdd = findViewById(R.id.btn_add);
        findViewById(R.id.btn_back).setOnClickListener(onBackClick);
        findViewById(R.id.btn_submit).setOnClickListener(onSubmitClick);
        textTotalPrice = (TextView) findViewById(R.id.text_total_price);
        btnAdd.setOnClickListener(onBtnAddClick);
        layoutActions = (LinearLayout) findViewById(R.id.layout_actions);

        // The three fixed input groups are built first so that the listeners below can copy data
        // between them.
        customerInfoGroup = new InputCustomerInfo(this, null);
        baseInfo = new InputBaseInfo(this, null);
        businessNumberInfo = new InputBusinessNumberInfo(this, null);
        // Picking an ID card in the number group fills the customer group's ID card.
        businessNumberInfo.setOnIDCardSelectedListener(new InputBusinessNumberInfo.IDCardInfoListener() {
            @Override
            public void onIDCardSelected(IDCardInfo cardInfo) {
                customerInfoGroup.setCustomerIDCard(cardInfo);
            }
        });
        // The contact phone in base info follows the number entered in the number group; it is
        // re-read from the group rather than taken from the callback argument.
        businessNumberInfo.setOnInputtedNumberChangedListener(new InputBusinessNumberInfo.InputtedNumberListener() {
            @Override
            public void onInputtedNumberChanged(String number) {
                baseInfo.setContactTel(businessNumberInfo.getInputtedNumber());
            }
        });

        // Any change of customer is copied into base info.
        customerInfoGroup.setCustomerListener(new InputCustomerInfo.Listener() {
            @Override
            public void onCustomerChanged(People customer) {
                baseInfo.setCustomer(customer);
            }
        });
        // The business number view goes into the group_basedinfo container, the customer view into
        // group_customerInfo and base info into group_baseInfo.
        layoutBusinessinfo = (LinearLayout) findViewById(R.id.group_basedinfo);
        layoutBusinessinfo.addView(businessNumberInfo.getView());
        layoutCustomerinfo = (LinearLayout) findViewById(R.id.group_customerInfo);
        layoutCustomerinfo.addView(customerInfoGroup.getView());
        layoutBaseInfo = (LinearLayout) findViewById(R.id.group_baseInfo);
        layoutBaseInfo.addView(baseInfo.getView());
        // WebActivity's createOrder starts the order from a CRM customer and a user type.
        if (getIntent().hasExtra("crmInfo"))
            businessNumberInfo.setData(getIntent().getSerializableExtra("crmInfo"));
        // The user type is applied only when the intent carries it; otherwise the number group
        // keeps its own setting.
        if (getIntent().hasExtra("userType"))
            businessNumberInfo.setUserType(getIntent().getIntExtra("userType", 2));
        // Created here because onStart, which runs after onCreate, reads the list size.
        groupActions = new ArrayList<>();
        // Casts the add button's background to BitmapDrawable, which throws if the layout gives it
        // any other drawable type, and paints it red.
        BitmapDrawable background = (BitmapDrawable) btnAdd.getBackground();
        background.getPaint().setColor(Color.RED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen starts with no items, the selector opens by itself. On first launch
        // the list is empty, so it opens; once a group exists, coming back from another activity
        // does not reopen it.
        if (groupActions.size() == 0)
            onBtnAddClick.onClick(btnAdd);
    }

    /**
     * Group creation is asynchronous. The group is tracked and shown only in the success callback,
     * and on failure nothing is shown to the user.
     */
    private void appendActionView(ActionListData actionData) {
        InputGroupController.create(this, actionData, new InputGroupController.CreationCallback() {
            @Override
            public void onResult(Boolean succeed, String message, final InputGroupController group) {
                if (succeed) {
                    final View actionView = group.getView();
                    layoutActions.addView(actionView);
                    // Connects the new group to the activity so that it can pull CRM data, close
                    // itself and report price or address changes.
                    group.setListener(new AutoFormInputListener() {
                        @Override
                        public void onDataChanged() { }

                        @Override
                        public CRMInfo onRequestCRMInfo() {
                            // Groups fetch CRM info from the number group on demand instead of
                            // holding their own copy.
                            return businessNumberInfo.getCRMInfo();
                        }

                        @Override
                        public void onRequestClose() {
                            // Removes the view and the list entry, then refreshes the order
                            // comment and the total so the closed group's price drops out.
                            layoutActions.removeView(actionView);
                            groupActions.remove(group);
                            updateOrderInfoComment();
                            updateTotalPrice();
                        }

                        @Override
                        public void onPriceChanged() {
                            updateTotalPrice();
                        }

                        @Override
                        public void onAddressChanged(InputViewController sender, Address.Area city, Address.Area area, Address address) {
                            baseInfo.setAddress(city, area, address);
                        }
                    });
                    // Added only after the listener is set, then the comment and total are
                    // refreshed to include it.
                    groupActions.add(group);
                    updateOrderInfoComment();
                    updateTotalPrice();
                }
            }
        });
        // Runs as soon as create returns, without waiting for the group to be built.
        if (!businessNumberInfo.hasNumberInputted()) // 添加销售品之后，若未录入号码则让号码输入框获得焦点
            businessNumberInfo.focusNumberInputControl();
    }

    /**
     * Each selection appends one new group, and nothing here stops the same item from being added
     * twice.
     */
    void showAddActionSelector() {
        ActionSelectorDialog dlg = new ActionSelectorDialog(new ActionSelectorDialog.Listener() {
            @Override
            public void onActionSelected(ActionListData act) {
                appendActionView(act);
            }
        });
        dlg.show(getFragmentManager(), null);
    }

    /**
     * Checks run in a fixed order: customer, business number, base info, then each item group. The
     * first error is shown in a dialog and nothing is posted. With no items at all, the selector
     * opens instead of submitting.
     */
    void submitOrder() {
        if (groupActions.size() == 0)
            showAddActionSelector();
        else {
            String errmsg = customerInfoGroup.checkDataError(null);
            if (errmsg != null)
                new AlertDialog.Builder(this).setMessage(errmsg).show();
            else {
                errmsg = businessNumberInfo.checkDataError(null);
                if (errmsg != null)
                    new AlertDialog.Builder(this).setMessage(errmsg).show();
                else {
                    errmsg = baseInfo.checkDataError(null);
                    if (errmsg != null)
                        new AlertDialog.Builder(this).setMessage(errmsg).show();
                    else {
                        // If any single group fails its check, the whole submission stops, even
                        // when earlier groups passed.
                        JSONArray data = new JSONArray();
                        for (InputGroupController group : groupActions) {
                            errmsg = group.checkDataError();
                            if (errmsg != null) {
                                new AlertDialog.Builder(this).setMessage(errmsg).show();
                                return;
                            } else
                                data.add(group.getData());
                        }
                        // Fixed keys go in first; customer keys and then base info keys are copied
                        // over them. If two sources share a key, the later one wins, so base info
                        // overrides customer data and both override the fixed keys.
                        JSONObject orderInfo = new JSONObject();
                        orderInfo.put("CompanyID", Account.getCurrentAccount().CompanyID);
                        orderInfo.put("UserID", Account.getCurrentAccount().ID);
                        // Uses the cached total from the last updateTotalPrice call.
                        orderInfo.put("Amount", totalPrice);
                        orderInfo.put("userType", businessNumberInfo.getUserType());


                        // Assumes both groups return JSONObject data; any other type throws
                        // ClassCastException here.
                        JSONObject customer = (JSONObject) customerInfoGroup.getData();
                        JSONObject basedata = (JSONObject) baseInfo.getData();
                        for (Map.Entry<String, Object> kvp : customer.entrySet()) {
                            orderInfo.put(kvp.getKey(), kvp.getValue());
                        }
                        for (Map.Entry<String, Object> kvp : basedata.entrySet()) {
                            orderInfo.put(kvp.getKey(), kvp.getValue());
                        }

                        JSONObject crmInfo = (JSONObject) businessNumberInfo.getData();
                        // The posted body has three parts: "orderInfo" (the merged order fields),
                        // "crmInfo" (the number group's data) and "data" (one entry per item
                        // group).
                        JSONObject postdata = new JSONObject();
                        postdata.put("orderInfo", orderInfo);
                        postdata.put("crmInfo", crmInfo);
                        postdata.put("data", data);
                        final LoadingDialog dlg = new LoadingDialog();
                        dlg.show(getFragmentManager(), null);
                        // On success, non-null response data leads to the pre-signing step, while
                        // null data only confirms the order and closes the screen. On failure, the
                        // server message is shown and the screen stays open.
                        OrderInfo.postOrderJson(postdata, new ResultCallback<Object>() {
                            @Override
                            public void onResult(Boolean succeed, String message, Object data) {
                                dlg.dismiss();
                                if (succeed)
                                    if (data != null)
                                        doSignature(data);
                                    else
                                        new AlertDialog.Builder(ActionActivity.this)
                                                .setMessage("提交成功")
                                                .setPositiveButton("好", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                }).show();
                                else
                                    new AlertDialog.Builder(ActionActivity.this)
                                            .setMessage(message).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Pre-signing is offered only for a JSONObject response that has ID, Path and RecID. Answering
     * no closes the screen, and answering yes starts signing.
     */
    private void doSignature(Object data) {
        final JSONObject jsobj;
        if (data instanceof JSONObject)
            jsobj = (JSONObject) data;
        else
            jsobj = null;
        // For example, an object holding all three keys brings up the yes/no prompt, while an
        // array or an object without RecID shows the error dialog and leaves the screen open.
        if (jsobj != null && jsobj.containsKey("ID") && jsobj.containsKey("Path") && jsobj.containsKey("RecID")) {
            new AlertDialog.Builder(ActionActivity.this)
                    .setTitle("订单已提交")
                    .setMessage("是否进行事前签名？")
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openSignatureIntent(jsobj);
                        }
                    })
                    .show();
        } else
            new AlertDialog.Builder(ActionActivity.this)
                    .setTitle("无法进行事前签名")
                    .setMessage("订单返回数据不正确")
                    .setNegativeButton("好", null)
                    .show();
    }
    /**
     * Stores the IDs for onActivityResult, fetches the company info, and then picks between the
     * agreement procedure and receipt registration.
     */
    private void openSignatureIntent(JSONObject jsobj) {
        // fastjson's getLongValue and getIntValue return 0 for absent keys, but doSignature has
        // already checked that ID and RecID are present.
        orderID = jsobj.getLongValue("ID");
        receiptID = jsobj.getIntValue("RecID");
        final String receiptPath = jsobj.getString("Path");

        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(getFragmentManager(), null);
        CompanyInfo.getCompanyInfo(Account.getCurrentAccount().CompanyID, new ResultCallback<CompanyInfo>() {
            @Override
            public void onResult(Boolean succeed, String message, CompanyInfo companyInfo) {
                dlg.dismiss();
                if (succeed) {
                    // A company that pre-processes agreements has the agreement sheets of the
                    // order signed, picked and made by the agreement procedure.
                    if (companyInfo.PreProcessAgreement) {
                        // The flag must be set before the procedure starts, so that every later
                        // activity result is routed to it.
                        signingAgreements = true;
                        AgreementSigningProcedure.start(ActionActivity.this, jsobj.getString("SN"), orderID, receiptID);
                        return;
                    }
                    // The same loading dialog is shown again while the receipt is registered.
                    dlg.show(getFragmentManager(), null);
                    Signature.registerReceipt(companyInfo, orderID, receiptID, receiptPath, new ResultCallback<Signature>() {
                        @Override
                        public void onResult(Boolean succeed, String message, Signature data) {
                            dlg.dismiss();
                            if (succeed) {
                                // A sigid of "ok" means the receipt is already signed, so the
                                // screen closes. Any other value is handed to
                                // Signature.installSignatureApp together with the registration
                                // data.
                                if (data.sigid.equals("ok"))
                                    new AlertDialog.Builder(ActionActivity.this)
                                            .setMessage("订单已在他处签名")
                                            .setPositiveButton("好", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .show();
                                else
                                    Signature.installSignatureApp(ActionActivity.this, data);
                            } else
                                new AlertDialog.Builder(ActionActivity.this)
                                        .setTitle("事前签名失败")
                                        .setMessage(message)
                                        .setNegativeButton("好", null)
                                        .show();
                        }
                    });
                } else
                    new AlertDialog.Builder(ActionActivity.this)
                            .setTitle("事前签名失败")
                            .setMessage("无法获取网点信息")
                            .setNegativeButton("好", null)
                            .show();
            }
        });
    }


    /**
     * Recomputes the sum from scratch on every change rather than adjusting it. For example,
     * groups priced 12.5 and 30 give 42.5, shown as "¥42.50".
     */
    private void updateTotalPrice() {
        float price = 0;
        for (InputGroupController group : groupActions)
            price += group.getPrice();
        totalPrice = price;
        textTotalPrice.setText(String.format("¥%.2f", price));
    }

    /**
     * Passes the live group list so that base info can rebuild its order comment from the current
     * items.
     */
    private void updateOrderInfoComment() {
        baseInfo.refreshOrderInfo(groupActions);
    }

    /**
     * Results go to the agreement procedure whenever it was started. Otherwise, only a
     * signature-app result carrying data is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The agreement procedure handles the result of the signing app it started.
        if (signingAgreements) {
            AgreementSigningProcedure.onActivityResult(this, requestCode, resultCode, data);
            return;
        }
        // The "img_url" path returned by the signing app is uploaded with the orderID and
        // receiptID stored in openSignatureIntent. Success closes the screen, and failure shows
        // the server message.
        if (requestCode == AgreementSigningProcedure.SignatureIntentRequestCode && data != null) {
            final LoadingDialog dlg = new LoadingDialog();
            dlg.show(getFragmentManager(), null);
            String path = data.getStringExtra("img_url");
            OrderInfo.addReceiptSignature(orderID, path, receiptID, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean succeed, String message, Boolean data) {
                    dlg.dismiss();
                    if (succeed)
                        new AlertDialog.Builder(ActionActivity.this)
                                .setMessage("事前签名完毕")
                                .setPositiveButton("好", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    else
                        new AlertDialog.Builder(ActionActivity.this)
                                .setMessage(message)
                                .show();
                }
            });
        }
    }
}
