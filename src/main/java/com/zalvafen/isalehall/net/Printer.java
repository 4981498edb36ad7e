/*
 * Lists a company's print servers and queues an order for printing on one of them, both through
 * Server.runWithAuth.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Printer implements Serializable {
    public int ID;
    public String Name;

    /**
     * Package-private, so Printer objects are built only by code in this package, such as list.
     * The display name is read from the PrintName key.
     */
    Printer(JSONObject jsobj) {
        ID = jsobj.getIntValue("ID");
        Name = jsobj.getString("PrintName");
    }

    public static void list(int CompanyID, final ResultCallback<List<Printer>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getPrintServer");
        query.params.put("companyid", CompanyID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        JSONArray jsarr = (JSONArray) data;
                        ArrayList<Printer> lst = new ArrayList<>();
                        for (int i = 0; i < jsarr.size(); ++i) {
                            lst.add(new Printer(jsarr.getJSONObject(i)));
                        }
                        callback.onResult(true, message, lst);
                    } catch (Exception ex) {
                        callback.onResult(false, ex.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    /**
     * Posts the order ID, the printer's ID as serverid, and the receipt ID. The server's reply
     * data is discarded: the callback receives the success flag both as the status and as its data
     * value, with the server's message passed on unchanged.
     */
    public static void sendRequest(long orderID, int printerID, int receiptid, final ResultCallback<Boolean> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("addprintlist");
        query.method = HttpQuery.HttpQueryMethod.Post;
        query.params.put("id", orderID);
        query.params.put("serverid", printerID);
        query.params.put("receiptid", receiptid);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                callback.onResult(succeed, message, succeed);
            }
        });
    }
}
