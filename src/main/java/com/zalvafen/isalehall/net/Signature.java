/*
 * Registers a receipt or agreement sheets with a remote signature service over HTTP POST and wraps
 * the service's JSON reply in a Signature, which is handed back through a ResultCallback. That
 * Signature is then passed to installSignatureApp, which launches an external signing app by
 * intent action. When no activity answers that intent, it offers to download and install the
 * signing app.
 */
package com.zalvafen.isalehall.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.common.AgreementSigningProcedure;

import java.util.List;

import network.ApkInstallTask;
import network.HttpQuery;
import network.HttpQueryResultReceiver;
import network.ResultCallback;

import utility.ByteArray;

public class Signature {
    /** The signature service and the signing app's APK: settings signature_address and signature_app_url, read by Server.init. */
    public static String ServiceAddress = "https://203.0.113.10:8080";
    public static String AppUrl = "https://downloads.example/index.php/version/index/down/name/signature/symbol/index/default.shtml";

    /**
     * sigid comes from signaturen_id in the reply, and rawString is the reply text as received;
     * the signing app receives both as the id and raw extras.
     */
    public String sigid;
    public JSONObject raw;
    public String rawString;

    public static void registerReceipt(CompanyInfo companyInfo,
                                       long transID,
                                       final int receiptID,
                                       String receiptURL,
                                       final ResultCallback<Signature> callback)
    {
        //签名上传接口

        final Handler handler=new Handler();
        HttpQuery query=new HttpQuery();
        query.method= HttpQuery.HttpQueryMethod.Post;
        query.url=ServiceAddress+"/signa/service/QzAction!signaturenInterface.action";
        query.params.put("wy_j","dx_gs_qz_yz");
        query.params.put("wy_h","TX_DX");
        query.params.put("c","1");
        int cityID=companyInfo.CityID;
        String cityName=companyInfo.CityName;
        int areaID=companyInfo.AreaID;
        String areaName=companyInfo.AreaName;
        // Pipe separated with a trailing pipe: transID 5, receipt 7, city 1 X and area 2 Y give
        // 5|7|1|X|2|Y|.
        query.params.put("m",transID+"|"+receiptID+"|"+cityID+"|"+cityName+"|"+areaID+"|"+areaName+"|");
        query.params.put("f","http");
        query.params.put("u",Server.ServerAddress+receiptURL);//电子发票路径
        query.params.put("s", Account.getCurrentAccount().Account);
        query.callback=new HttpQueryResultReceiver(){

            @Override
            public void onResult(final byte[] responseBody, final Exception error) {
                // Posting through the Handler built before the query started delivers every result
                // on the thread that called registerReceipt, wherever the HTTP reply arrives; that
                // thread needs a Looper or building the Handler throws.
                handler.post(new Runnable(){

                    @Override
                    public void run() {
                        if(error==null){
                            try {
                                String responseString = ByteArray.byteArrayToString(responseBody);
                                // A reply that is not a JSON object fails this cast and, like a
                                // parse error, reaches the catch, so failure is reported with the
                                // exception message.
                                JSONObject jsobj = (JSONObject) JSON.parse(responseString);
                                Signature sig = new Signature();
                                sig.raw = jsobj;
                                sig.rawString = responseString;
                                sig.sigid = jsobj.getString("signaturen_id");
                                callback.onResult(true, "success", sig);
                            }catch (Exception ex){
                                callback.onResult(false,ex.getMessage(),null);
                            }
                        }else{
                            callback.onResult(false,error.getMessage(),null);
                        }
                    }
                });
            }
        };
        query.start();
    }


    /** Registers agreement sheets (paths on the server) to sign for the receipt: the service gets their addresses, comma separated. */
    public static void registerReceipt(CompanyInfo companyInfo, long transID, int receiptID, List<String> sheets, ResultCallback<Signature> callback)
    {
        // With server address S, joining [/a, /b] with a separator that carries S gives /a,S/b,
        // and the prefix added by the other overload makes it S/a,S/b; an empty list sends S
        // alone.
        registerReceipt(companyInfo, transID, receiptID, TextUtils.join("," + Server.ServerAddress, sheets), callback);
    }

    public static void installSignatureApp(final Activity activity,Signature data){
        try{
            // The intent targets the signing app by custom action, and its reply comes back to the
            // activity's onActivityResult under SignatureIntentRequestCode.
            Intent itnt=new Intent("gzSignature");
            itnt.putExtra("id", data.sigid);
            itnt.putExtra("raw", data.rawString);
            activity.startActivityForResult(itnt, AgreementSigningProcedure.SignatureIntentRequestCode);
        }catch(ActivityNotFoundException exnf){

            // Only a missing handler for the action leads to the install prompt; any other failure
            // is just printed.
            goInstallSignatureApp(activity);

        }catch (Exception ex){

            ex.printStackTrace();
        }
    }

    private static void goInstallSignatureApp(final Activity activity) {
        // The prompt asks whether to install the signing app; cancel only closes it, and confirm
        // downloads and installs the APK from AppUrl.
        new AlertDialog.Builder(activity).setMessage("你没有安装签名应用，是否去安装？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ApkInstallTask(activity,AppUrl,true).execute();
                    }
                }).show();
    }

}
