/*
 * Wraps agreement records from the server and offers two authenticated calls. list fetches the
 * agreements for a serial number and the current company, and createSheet posts the chosen
 * agreement IDs and returns a list of strings. Both parse the response inside the callback and
 * report a fixed error message when the data is not the expected array.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Agreement {
	public Agreement(JSONObject obj) {
		this.raw = obj;
		this.ID = obj.getIntValue("ID");
		this.Name = obj.getString("Name");
		// Only an IsChecked value of 1 counts as checked; a missing value or any other number
		// gives false.
		this.IsChecked = obj.getIntValue("IsChecked") == 1;
	}
	public JSONObject raw;
	
	public int ID;
	public String Name;
	public boolean IsChecked;
	
	public static void list(String SN, final ResultCallback<List<Agreement>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getAgreementList");
		// Needs a current account, and reads the company ID from it when the call is made.
		query.params.put("CompanyId", Account.getCurrentAccount().CompanyID);
		query.params.put("SN", SN);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						ArrayList<Agreement> arr = new ArrayList<Agreement>();
						JSONArray jsarr = (JSONArray)data;
						for(int i = 0; i < jsarr.size(); i++)
							arr.add(new Agreement(jsarr.getJSONObject(i)));
						callback.onResult(true, message, arr);
					}
					catch (Exception ex) {
						callback.onResult(false, "服务器数据错误", null);
					}
				}
				else
					callback.onResult(false, message, null);
			}			
		});
	}
	
	public static void createSheet(String sn, List<Integer> ids, final ResultCallback<List<String>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("createAgreementSheet");
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put("SN", sn);
		// A comma follows each ID, so 3 and 7 give "3,7,", and an empty list sends an empty
		// string.
		StringBuilder sb = new StringBuilder();
		for(Integer id : ids) {
			sb.append(id);
			sb.append(',');
		}
		query.params.put("ID", sb.toString());
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						List<String> results = new ArrayList<String>();
						JSONArray jsarr;
						// Accepts the result either as JSON text to parse or as an array that is
						// already parsed.
						if (data instanceof String)
							 jsarr = JSON.parseArray((String)data);
						else
							jsarr = (JSONArray)data;
						for(int i = 0; i < jsarr.size(); i++)
							results.add(jsarr.getString(i));
						callback.onResult(true, message, results);
					}
					catch (Exception ex) {
						callback.onResult(false, "服务器数据错误", null);
					}
				}
				else
					callback.onResult(false, message, null);
			}			
		});
	}
}
