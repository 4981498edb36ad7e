/*
 * Describes one input field of a server-defined action form and loads the field list for an action
 * ID. getActionForm queries the "getActionForm" endpoint through Server.runWithAuth and turns each
 * element of the returned JSON array into an ActionFormData, keeping server order.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class ActionFormData {
	public String type;
	public String label;
	public String key;
	public boolean required;
	public String placeholder;
	/**
	 * Keeps the whole source object, so field settings not mapped above stay reachable.
	 */
	public JSONObject raw;

	public ActionFormData(JSONObject obj) {
		this.type = obj.getString("type");
		this.label = obj.getString("label");
		this.key = obj.getString("key");
		this.required = obj.getBooleanValue("required");
		this.placeholder = obj.getString("placeholder");
		this.raw = obj;
	}

	public static void getActionForm(int actionID, final ResultCallback<List<ActionFormData>> callback) {
		HttpQuery q = new HttpQuery();
		q.url = Server.getAPIAddress("getActionForm");
		q.params.put("ID", actionID);
		Server.runWithAuth(q, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						List<ActionFormData> result = new ArrayList<ActionFormData>();
						// A non-array payload throws ClassCastException, which is reported as a
						// failure with its message. An empty array succeeds with an empty list.
						JSONArray jsarr = (JSONArray) data;
						for (int i = 0; i < jsarr.size(); i++) {
							JSONObject jsobj = jsarr.getJSONObject(i);
							ActionFormData actiondata = new ActionFormData(jsobj);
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
