/*
 * Carries a customer record looked up by a number and serializes it back for later requests.
 * checkCRMInfo sends the number, adds the current user's ID when someone is logged in, and parses
 * the returned object. toJSON lays the named fields over a copy of the raw object.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import network.HttpQuery;
import network.ResultCallback;

public class CRMInfo implements Serializable {
	public JSONObject Raw;
	public String AccountNumber;
	public String AreaCode;
	public String CustomerID;
	public String CustomerName;
	public String IdentityNumber;
	public String IdentityType;
	public String IdentityName;
	public String NumberTypeID;
	public String NumberTypeName;

	/**
	 * NumberTypeID and NumberTypeName are not read here, so they stay null after parsing unless
	 * set later. toJSON then writes those nulls over the raw values.
	 */
	public CRMInfo(JSONObject jsobj) {
		this.Raw = jsobj;
		this.AccountNumber = jsobj.getString("AccountNumber");
		this.AreaCode = jsobj.getString("AreaCode");
		this.CustomerID = jsobj.getString("CustomerID");
		this.CustomerName = jsobj.getString("CustomerName");
		this.IdentityNumber = jsobj.getString("IdentityNumber");
		this.IdentityType = jsobj.getString("IdentityType");
		this.IdentityName = jsobj.getString("IdentityName");
	}

	public CRMInfo() {
		this.Raw = new JSONObject();
	}

	public Object toJSON() {
		JSONObject object;
		// Both constructors set Raw, so this branch matters only if a caller later assigns null to
		// it.
		if (this.Raw == null) {
			object = new JSONObject();
		} else {
			object = (JSONObject) Raw.clone();
		}

		// IdentityName is not written back; it reaches the output only through the cloned Raw.
		object.put("CustomerID", CustomerID);
		object.put("CustomerName", CustomerName);
		object.put("IdentityType", IdentityType);
		object.put("IdentityNumber", IdentityNumber);
		object.put("NumberTypeID", NumberTypeID);
		object.put("NumberTypeName", NumberTypeName);
		object.put("AreaCode", AreaCode);
		object.put("AccountNumber", AccountNumber);
		return object;
	}

	public static void checkCRMInfo(String number,
			final ResultCallback<CRMInfo> callback) {
		HttpQuery query = new HttpQuery();
		query.params.put("number", number);
		query.url = Server.getAPIAddress("checkCRMInfo");
		Account acc = Account.getCurrentAccount();
		if (acc != null) {
			query.params.put("userID", acc.ID);
		}
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						CRMInfo info = new CRMInfo((JSONObject) data);
						callback.onResult(true, message, info);
					} catch (Exception ex) {
						ex.printStackTrace();
						// Any parse failure reports a fixed message instead of the exception text,
						// while the trace goes to the log.
						callback.onResult(false, "数据异常", null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});

	}

}
