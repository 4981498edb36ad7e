/*
 * Looks up the queue status for a set of order serial numbers and turns each returned object into
 * an ID, serial, status, rank and total.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class OrderQueueInfo {
	public JSONObject Raw;
	public int ID;
	public String SN;
	public int Status;
	public int Rank;
	public int Total;
	
	public OrderQueueInfo(JSONObject jsobj) {
		this.Raw = jsobj;
		this.ID = jsobj.getIntValue("ID");
		this.SN = jsobj.getString("SN");
		// Missing numeric fields read as 0 through getIntValue.
		this.Status = jsobj.getIntValue("Status");
		this.Rank = jsobj.getIntValue("Rank");
		this.Total = jsobj.getIntValue("Total");
	}
	
	public static void list(List<String> snList, ResultCallback<List<OrderQueueInfo>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("listOrderStatus");
		StringBuilder sb = new StringBuilder();
		// Commas go only between entries, so A1 and B2 give "A1,B2"; an empty list sends an empty
		// SN.
		for(int i = 0; i < snList.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(snList.get(i));
		}
		query.params.put("SN", sb.toString());
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						// A response that is not an array of objects fails with the exception's
						// message instead of returning a partial list.
						JSONArray jsarr = (JSONArray)data;
						List<OrderQueueInfo> lst = new ArrayList<OrderQueueInfo>();
						for(int i = 0; i < jsarr.size(); i++)
							lst.add(new OrderQueueInfo(jsarr.getJSONObject(i)));
						callback.onResult(true, message, lst);
					}
					catch (Exception ex) {
						callback.onResult(false, ex.getMessage(), null);
					}
				}
				else
					callback.onResult(false, message, null);
			}
		});
	}
}
