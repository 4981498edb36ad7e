/*
 * Fetches input suggestions for a business number from the server and turns each returned object
 * into a number, a type name and a creation time.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class AutoComplication {
	public String Number;
	public String Type;
	public String Time;
	
	public AutoComplication(JSONObject jsobj) {
		Number = jsobj.getString("Number");
		Type = jsobj.getString("NumberName");
		Time = jsobj.getString("CreateTime");
	}
	
	/**
	 * Returns only the number, so anything that shows this object as text shows just the number.
	 */
	@Override
	public String toString() {
		return this.Number;
	}
	
	public static void listBusinessNumberAutoComplication(String number, ResultCallback<List<AutoComplication>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getInputPrompt");
		// A null number leaves the parameter out of the query entirely.
		if (number != null)
			query.params.put("number", number);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONArray jsarr = (JSONArray)data;
						List<AutoComplication> lst = new ArrayList<AutoComplication>();
						for(int i = 0; i < jsarr.size(); i++)
							lst.add(new AutoComplication(jsarr.getJSONObject(i)));
						callback.onResult(true, message, lst);
					}
					catch (Exception ex) {
						// Parse errors are reported with the exception's message rather than a
						// fixed text.
						callback.onResult(false, ex.getMessage(), null);
					}
				}
				else
					callback.onResult(false, message, null);
			}
		});
	}
}
