/*
 * Guides the user through signing agreements for an order. It fetches the agreements for SN, lets
 * the user tick which to sign, creates a sheet of them on the server, looks up the company of the
 * current account, registers the receipt and hands off to a separate signing app. When that app
 * returns, onActivityResult uploads the returned image path as the receipt signature. start must
 * run first because every later step, including onActivityResult, reads the static fields it sets,
 * so only one procedure can be in progress at a time. Each network step shows a LoadingDialog and
 * reports failure in an alert.
 */
package com.zalvafen.isalehall.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Agreement;
import com.zalvafen.isalehall.net.CompanyInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Signature;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

public class AgreementSigningProcedure {

    /**
     * Set by start and read by the sheet, receipt and upload steps; a second start overwrites
     * them.
     */
    static String SN;
    static long orderID;
    static int receiptID;

    public static void start(Activity ctx, String _SN, long _orderID, int _receiptID) {
        SN = _SN;
        orderID = _orderID;
        receiptID = _receiptID;

        retriveAgreementList(ctx);
    }

    private static void retriveAgreementList(final Activity ctx) {
        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(ctx.getFragmentManager(), null);

        // The loading dialog is dismissed before either branch, so a failure never leaves it on
        // screen.
        Agreement.list(SN, new ResultCallback<List<Agreement>>() {
            @Override
            public void onResult(Boolean succeed, String message, List<Agreement> data) {
                dlg.dismissAllowingStateLoss();
                if (succeed) {
                    showAgreementChecker(ctx, data);
                } else {
                    new AlertDialog.Builder(ctx)
                            .setTitle("签名失败")
                            .setMessage("无法获取协议列表")
                            .setNegativeButton("好", null)
                            .show();
                }
            }
        });
    }


    /**
     * Builds parallel name and checked arrays from the list. The listener below updates
     * checkedItems in place, so the confirm button reads the user's final ticks, starting from
     * each agreement's IsChecked default. Cancelling ends the procedure without further calls.
     */
    private static void showAgreementChecker(final Activity ctx, final List<Agreement> agreements) {

        String[] items = new String[agreements.size()];
        final boolean[] checkedItems = new boolean[agreements.size()];

        for (int i = 0; i < agreements.size(); i++) {
            items[i] = agreements.get(i).Name;
            checkedItems[i] = agreements.get(i).IsChecked;
        }

        new AlertDialog.Builder(ctx)
                .setTitle("勾选需要签名的协议")
                .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedItems[which] = isChecked;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Agreement> selection = new ArrayList<>();

                        for (int i = 0; i < agreements.size(); i++) {
                            if (checkedItems[i]) {
                                selection.add(agreements.get(i));
                            }
                        }

                        createAgreementSheet(ctx, selection);
                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    /**
     * Sends the IDs of the selected agreements in list order. A successful reply with an empty
     * list is still treated as a failure, because there is nothing to hand to the signing app.
     */
    static void createAgreementSheet(final Activity ctx, final List<Agreement> selection) {
        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(ctx.getFragmentManager(), null);

        List<Integer> ids = new ArrayList<>();
        for (Agreement agreement : selection) {
            ids.add(agreement.ID);
        }

        Agreement.createSheet(SN, ids, new ResultCallback<List<String>>() {
            @Override
            public void onResult(Boolean succeed, String message, List<String> data) {
                dlg.dismissAllowingStateLoss();
                if (succeed) {
                    if (data.isEmpty()) {
                        new AlertDialog.Builder(ctx)
                                .setTitle("签名失败")
                                .setMessage("协议联单列表为空")
                                .setNegativeButton("好", null)
                                .show();

                    } else {
                        AgreementSigningProcedure.openSignatureIntent(ctx, data);
                    }

                } else {
                    new AlertDialog.Builder(ctx)
                            .setTitle("签名失败")
                            .setMessage("未能创建协议联单")
                            .setNegativeButton("好", null)
                            .show();

                }
            }
        });
    }

    /**
     * The request code that onActivityResult matches to recognise the signing app's reply.
     */
    public static final int SignatureIntentRequestCode = 123;

    /**
     * Makes two chained requests: company info for the current account's CompanyID, then receipt
     * registration with the static orderID and receiptID. The same LoadingDialog instance is
     * dismissed and shown again between them.
     */
    public static void openSignatureIntent(final Activity ctx, final List<String> agreements) {
        final LoadingDialog dlg = new LoadingDialog();
        dlg.show(ctx.getFragmentManager(), null);

        final Account account = Account.getCurrentAccount();
        CompanyInfo.getCompanyInfo(account.CompanyID, new ResultCallback<CompanyInfo>() {

            @Override
            public void onResult(Boolean succeed, String message, CompanyInfo companyInfo) {
                dlg.dismissAllowingStateLoss();
                if (succeed) {
                    dlg.show(ctx.getFragmentManager(), null);
                    Signature.registerReceipt(companyInfo, orderID, receiptID,
                            agreements,
                            new ResultCallback<Signature>() {
                        @Override
                        public void onResult(Boolean succeed, String message, Signature data) {
                            dlg.dismissAllowingStateLoss();

                            if (succeed) {
                                // A sigid of "ok" means the order was already signed elsewhere, so
                                // the activity closes once the user confirms instead of opening
                                // the signing app.
                                if (data.sigid.equals("ok")) { //已签名
                                    new AlertDialog.Builder(ctx)
                                            .setMessage("订单已在他处签名")
                                            .setPositiveButton("好", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ctx.finish();
                                        }
                                    })
                                            .show();
                                } else {
                                    // It starts the signing app with request code SignatureIntentRequestCode.
                                    Signature.installSignatureApp(ctx, data);
                                }
                            } else {
                                // Shows the server's own message as the reason.
                                new AlertDialog.Builder(ctx)
                                        .setTitle("签名失败")
                                        .setMessage(message)
                                        .setNegativeButton("好", null)
                                        .show();
                            }
                        }
                    });
                } else {
                    new AlertDialog.Builder(ctx)
                            .setTitle("签名失败")
                            .setMessage("无法获取网点信息")
                            .setNegativeButton("好", null)
                            .show();
                }
            }
        });
    }

    /**
     * The host activity has to forward its onActivityResult here; other request codes are ignored,
     * and resultCode is not examined.
     */
    public static void onActivityResult(final Activity ctx, int requestCode, int resultCode, Intent data) {
        if (requestCode == SignatureIntentRequestCode) {
            // A null Intent ends the procedure. The dialog cannot be cancelled, so the only way
            // out is the button that finishes the activity.
            if (data == null) {
                new AlertDialog.Builder(ctx)
                        .setTitle("没有完成签名")
                        .setMessage("签名App返回内容为空")
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ctx.finish();
                    }
                })
                        .setCancelable(false)
                        .show();

            } else {
                final LoadingDialog dlg = new LoadingDialog();
                dlg.show(ctx.getFragmentManager(), null);
                // The signing app returns the signature image location in the "img_url" extra; it
                // is attached to the order and receipt stored by start.
                String path = data.getStringExtra("img_url");
                OrderInfo.addReceiptSignature(orderID, path, receiptID, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean succeed, String message, Boolean data) {
                        dlg.dismissAllowingStateLoss();
                        if (succeed) {
                            // The activity closes once the user has seen this.
                            new AlertDialog.Builder(ctx)
                                    .setMessage("事前签名完毕")
                                    .setPositiveButton("好", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ctx.finish();
                                        }
                                    })
                                    .show();
                        } else {
                            // This alert has no buttons and the activity stays open.
                            new AlertDialog.Builder(ctx)
                                    .setMessage(message)
                                    .show();
                        }
                    }
                });
            }
        }
    }
}
