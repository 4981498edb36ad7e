/*
 * Holds one member line of an account's offer, read from server JSON, and loads the list of such
 * lines for a number under the current account's company. ToJson writes the record back out with
 * the client-edited keys added.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class TelData {

	public String areaCode;
    public String subProdAccNbr;
    public String subProdname;
    public String statusName;
    /**
     * UIM is not filled from the server JSON; ToJson writes whatever value it holds, null
     * included.
     */
    public String UIM;
    public int CompanyID;
    public JSONObject raw;
    /**
     * A null object is treated as empty, so every field becomes null or 0 and raw is never null.
     */
    public TelData(JSONObject obj){
    	if(obj==null){
    		obj=new JSONObject();
    	}
    	areaCode = obj.getString("areaCode");
        subProdAccNbr = obj.getString("accNbr");
        subProdname = obj.getString("prodSpecName");
        CompanyID=obj.getIntValue("CompanyID");
        statusName=obj.getString("statusName");
        raw=obj;
    }
    public TelData(){
    	raw=new JSONObject();
    }
    public JSONObject ToJson(){
    	// Editing a clone keeps raw as received; the output carries both the original accNbr key
    	// and subProdAccNbr.
    	JSONObject json=(JSONObject) raw.clone();
    	json.put("UIM", UIM);
    	json.put("subProdAccNbr", subProdAccNbr);
    	return json;
    }


    public static void getTelData(final String number, final ResultCallback<List<TelData>> callback) {
        HttpQuery q = new HttpQuery();
        q.url = Server.getAPIAddress("getOfferMembers");
        q.params.put("AcctNbr", number);
        q.params.put("CompanyID", Account.getCurrentAccount().CompanyID);
        Server.runWithAuth(q, new ResultCallback<Object>() {

            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        List<TelData> result = new ArrayList<TelData>();
                        JSONArray jsarr = (JSONArray) data;

                        for (int i = 0; i < jsarr.size(); i++) {
                            JSONObject jsobj = jsarr.getJSONObject(i);
                            TelData telData = new TelData(jsobj);
                            result.add(telData);
                        }
                        callback.onResult(true, message, result);

                    } catch (Exception ex) {
                        // Any parsing failure reaches the caller only as the fixed message 数据异常
                        // (data error), with the detail left in the stack trace.
                        ex.printStackTrace();
                        callback.onResult(false, "数据异常", null);
                    }

                } else {
                    callback.onResult(false, message, null);
                }
            }

        });

    }
}
