/*
 * Holds one processing record of an order detail, read from an element of the Records array. IDs
 * are a mix of strings and ints, as the fields declare.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class DetailRecords {

    public String ID;
    public int CompanyID;
    public String CompanyName;
    public int UserID;
    public String UserName;
    public int Status;
    public Date CreateTime = new Date();
    public String IP;
    public String Remarks;
    public String SN;

    public DetailRecords(JSONObject jsobj) {
        CompanyID = jsobj.getIntValue("CompanyID");
        CompanyName = jsobj.getString("CompanyName");
        // Seconds become milliseconds here. The default of now is always overwritten, so a missing
        // key gives the epoch.
        CreateTime = new Date(jsobj.getLongValue("CreateTime") * 1000);
        ID = jsobj.getString("ID");
        IP = jsobj.getString("IP");
        Remarks = jsobj.getString("Remarks");
        SN = jsobj.getString("SN");
        Status = jsobj.getIntValue("Status");
        UserID = jsobj.getIntValue("UserID");
        UserName = jsobj.getString("UserName");
    }

}
