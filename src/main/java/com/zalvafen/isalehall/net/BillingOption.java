/*
 * Represents one pricing agreement the server offers for a plan item and company; list() loads
 * them through Server.runWithAuth in server order. Each option keeps the raw server object. toJson
 * returns a shallow copy with only Price overwritten, so a caller who changes Price sends
 * everything else unchanged.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class BillingOption implements Serializable {

	private static final long serialVersionUID = -4145373788101952412L;
	public String Name;
	public String Description;
	public int ID;
	public float Price;
	public JSONObject raw;

	/**
	 * Returns the JSONObject clone typed as Object, so callers cast it if they need map access.
	 */
	public Object toJson() {
		JSONObject obj = (JSONObject) raw.clone();
		obj.put("Price", Price);
		return obj;
	}

	public BillingOption(JSONObject jsobj) {
		this.Name = jsobj.getString("AgreementName");
		this.Description = jsobj.getString("AgreementDesc");
		this.ID = jsobj.getIntValue("AgreementID");
		// Read as a float; a missing key gives 0.
		this.Price = jsobj.getFloatValue("Price");
		this.raw = jsobj;
	}

	public static void list(int planItemID, int companyID, final ResultCallback<List<BillingOption>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getBillingOptions");
		query.params.put("planItemID", planItemID);
		query.params.put("companyID", companyID);
		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						// A payload that is not an array throws here and is reported as a failure
						// with the exception message.
						JSONArray jsarr = (JSONArray) data;
						List<BillingOption> lst = new ArrayList<BillingOption>();
						for (int i = 0; i < jsarr.size(); i++) {
							lst.add(new BillingOption(jsarr.getJSONObject(i)));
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
}
