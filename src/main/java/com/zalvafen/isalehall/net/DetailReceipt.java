/*
 * Holds one receipt of an order detail, read from an element of the Receipt array.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class DetailReceipt {

    public int ID;
    public String SN;//回执单号
    public Date CreateTime = new Date();
    public String Note;
    public String CRMSN;

    public String OlNbr;
    public String CRMXML;
    public String SignedFilePath;

    public DetailReceipt(JSONObject jsobj) {
        ID = jsobj.getIntValue("ID");
        SN = jsobj.getString("SN");
        CRMSN = jsobj.getString("CRMSN");
        OlNbr = jsobj.getString("OlNbr");
        // Seconds times 1000; a missing key gives the epoch.
        CreateTime = new Date(jsobj.getLongValue("CreateTime") * 1000);
        Note = jsobj.getString("Note");
        CRMXML = jsobj.getString("CRMXML");
        // The JSON key is SignPath, not SignedFilePath.
        SignedFilePath = jsobj.getString("SignPath");
    }
}
