/*
 * Holds the order header of an order detail, copied field by field from the orderInfo object of
 * the response. Identifiers and most text are kept as strings. Status, type, certificate type and
 * payment status are read as ints, and the amount as a float.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class DetailOrderInfo {
    public String ID;
    public String SN;
    public String CompanyID;
    public String CompanyName;
    public String SectionID;
    public String UserID;
    public String UserName;
    public String Brokerage;
    public int Status;
    public String CityID;
    public String AreaID;
    public int userType;
    public int CustomerCertificateType;
    public String CustomerCertificateTypeName;
    public String CustomerName;
    public String CustomerIdentity;
    public String CustomerAddress;
    public String CustomerPhotoFront;
    public String CustomerPhotoBack;
    public String CustomerPhotoHand;
    public String AgentName;
    public String AgentIdentity;
    public String AgentAddress;
    public String AgentPhotoFront;
    public String AgentPhotoBack;
    public String ContactName;
    public String ContactTel;
    public String ContactAddress;
    public int Type;
    public float Amount;
    public int PayStatus;
    public String Remarks;
    /**
     * Set to now here, but the constructor always replaces it, so a missing CreateTime gives the
     * epoch rather than the current time.
     */
    public Date createTime = new Date();
    public String PassUserID;
    public String PassinTime;
    public String PassUpdate;
    public String LastOperUserID;

    public DetailOrderInfo(JSONObject jsobj) {

        ID = jsobj.getString("ID");
        SN = jsobj.getString("SN");
        CompanyID = jsobj.getString("CompanyID");
        CompanyName = jsobj.getString("CompanyName");
        SectionID = jsobj.getString("SectionID");

        UserID = jsobj.getString("UserID");
        UserName = jsobj.getString("UserName");
        Brokerage = jsobj.getString("Brokerage");
        // A missing Status, like every int field here, reads as 0, which cannot be told apart from
        // a real 0.
        Status = jsobj.getIntValue("Status");
        CityID = jsobj.getString("CityID");

        AreaID = jsobj.getString("AreaID");
        // This key is lower camel case, unlike the others, and the field name follows it.
        userType = jsobj.getIntValue("userType");
        CustomerCertificateType = jsobj.getIntValue("CustomerCertificateType");
        CustomerCertificateTypeName = jsobj.getString("CustomerCertificateTypeName");
        CustomerName = jsobj.getString("CustomerName");

        CustomerIdentity = jsobj.getString("CustomerIdentity");
        CustomerAddress = jsobj.getString("CustomerAddress");
        CustomerPhotoFront = jsobj.getString("CustomerPhotoFront");
        CustomerPhotoBack = jsobj.getString("CustomerPhotoBack");
        CustomerPhotoHand = jsobj.getString("CustomerPhotoHand");

        AgentName = jsobj.getString("AgentName");
        AgentIdentity = jsobj.getString("AgentIdentity");
        AgentAddress = jsobj.getString("AgentAddress");
        AgentPhotoFront = jsobj.getString("AgentPhotoFront");
        AgentPhotoBack = jsobj.getString("AgentPhotoBack");

        ContactName = jsobj.getString("ContactName");
        ContactTel = jsobj.getString("ContactTel");
        ContactAddress = jsobj.getString("ContactAddress");
        Type = jsobj.getIntValue("Type");
        // Held as a float, so sums of amounts can pick up rounding error.
        Amount = jsobj.getFloatValue("Amount");

        PayStatus = jsobj.getIntValue("PayStatus");
        Remarks = jsobj.getString("Remarks");
        // Seconds from the server times 1000 give the milliseconds Date expects: 1600000000
        // becomes 1600000000000.
        createTime = new Date(jsobj.getLongValue("CreateTime") * 1000);
        PassUserID = jsobj.getString("PassUserID");
        // The pass fields stay raw strings; no time conversion is applied to PassinTime or
        // PassUpdate.
        PassinTime = jsobj.getString("PassinTime");

        PassUpdate = jsobj.getString("PassUpdate");
        LastOperUserID = jsobj.getString("LastOperUserID");
    }
}
