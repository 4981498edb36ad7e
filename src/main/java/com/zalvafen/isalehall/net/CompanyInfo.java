/*
 * Holds a company's profile as the server returns it; getCompanyInfo sends the ID through
 * Server.runWithAuth and hands either a parsed CompanyInfo or a failure message to the callback.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import network.HttpQuery;
import network.ResultCallback;

public class CompanyInfo implements Serializable {

    private static final long serialVersionUID = 1434016422354894305L;
    /**
     * Source object, kept for keys not copied into fields below.
     */
    public JSONObject raw;
    public int ID;
    public String Name;
    public int CityID;
    public int AreaID;
    public String CityName;
    public String AreaName;
    /**
     * 预处理， 格式 true / false
     */
    public boolean PreProcessAgreement;
    /**
     * 是否开启签名， 格式 true / false
     */
    public boolean Signature;


    public CompanyInfo(JSONObject data) {
        raw = data;
        ID = data.getIntValue("ID");
        Name = data.getString("Name");
        CityID = data.getIntValue("CityID");
        AreaID = data.getIntValue("AreaID");
        CityName = data.getString("CityName");
        AreaName = data.getString("AreaName");
        // The server sends these flags as integers. Only 1 maps to true, so 0, 2 or a missing key
        // (read as 0) all give false.
        PreProcessAgreement = data.getIntValue("PreProcessAgreement") == 1 ? true : false;
        Signature = data.getIntValue("Signature") == 1 ? true : false;
    }

    public static void getCompanyInfo(int companyID, final ResultCallback<CompanyInfo> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getCompanyInfo");
        query.params.put("companyID", companyID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        // A payload that is not a JSONObject fails this cast and is reported as a
                        // failure with the exception message.
                        CompanyInfo companyInfo = new CompanyInfo((JSONObject) data);
                        callback.onResult(true, message, companyInfo);
                    } catch (Exception e) {
                        callback.onResult(false, e.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }
}
