/*
 * Models one selectable action from the server list and loads that list for a user type.
 * getActionList fetches "getActionList" through Server.runWithAuth and maps each array element in
 * order. makeJSON turns a chosen action plus a price and remarks into a request object.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class ActionListData {
	public int id;
	public String name;
	public boolean isnew;
	public boolean isauto;
	public String background;

	/**
	 * Type carries the action id and Status is fixed at 1. For example, id 5, price 99.5 and
	 * remarks "x" give {"Type":5,"Status":1,"Price":99.5,"Remarks":"x"}.
	 */
	public JSONObject makeJSON(float price, String remarks) {
		JSONObject jsobj = new JSONObject();
		jsobj.put("Type", this.id);
		jsobj.put("Status", 1);
		jsobj.put("Price", price);
		jsobj.put("Remarks", remarks);
		return jsobj;
	}

	public ActionListData(JSONObject obj) {
		this.id = obj.getIntValue("ID");
		this.name = obj.getString("Name");
		// A flag is true only when the server value is exactly 1. A missing key reads as 0, so the
		// flag is false.
		this.isnew = obj.getIntValue("IsNew") == 1;
		this.isauto = obj.getIntValue("IsAuto") == 1;
		this.background = obj.getString("Background");
	}

	public static void getActionList(int userType, final ResultCallback<List<ActionListData>> callback) {
		HttpQuery q = new HttpQuery();
		q.url = Server.getAPIAddress("getActionList");
		q.params.put("userType", userType);
		Server.runWithAuth(q, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						List<ActionListData> result = new ArrayList<ActionListData>();
						JSONArray jsarr = (JSONArray) data;
						for (int i = 0; i < jsarr.size(); i++) {
							JSONObject jsobj = jsarr.getJSONObject(i);
							ActionListData actiondata = new ActionListData(jsobj);
							result.add(actiondata);
						}

						callback.onResult(true, message, result);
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
