/*
 * Models a package offered under a plan item, keeping its raw JSON beside the parsed ID, name and
 * price. It also provides authenticated calls to list package types, to list the packages for a
 * plan item and type, and to fetch one package's detail as text. Price can be edited in memory,
 * and flush copies it back into Raw, the object that callers send on.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Compound implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept in step with Price only by flush; the other fields are read once, in the constructor.
	 */
	public JSONObject Raw;
	public int ID;
	public String Name;
	public float Price;
	
	public Compound(JSONObject jsobj) {
		this.Raw = jsobj;
		this.ID = jsobj.getIntValue("PackageID");
		this.Name = jsobj.getString("PackageName");
		// A price that can't be read as a float falls back to 0 instead of failing the whole
		// object.
		try {
			this.Price = jsobj.getFloatValue("Price");
		}
		catch (Exception ex) {
			this.Price = 0;
		}
	}
	
	public void flush() {
		// Call this after changing Price and before using Raw; otherwise Raw still holds the old
		// price.
		Raw.put("Price", Price);
	}
		
	public static class CompoundType implements Serializable {
		private static final long serialVersionUID = 1L;
		public JSONObject Raw;
		public int ID;
		public String Name;
		
		public CompoundType(JSONObject jsobj) {
			this.ID = jsobj.getIntValue("ID");
			this.Name = jsobj.getString("Name");
			this.Raw = jsobj;
		}
	}
	
	public static void listTypes(ResultCallback<List<CompoundType>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("listCompoundTypes");
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONArray jsarr = (JSONArray)data;
						List<CompoundType> arr = new ArrayList<CompoundType>();
						for(int i = 0; i < jsarr.size(); i++)
							arr.add(new CompoundType(jsarr.getJSONObject(i)));
						callback.onResult(true, message, arr);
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
	
	public static void list(int planItemID, int typeID, ResultCallback<List<Compound>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("listCompounds");
		// Both IDs go as query parameters; if the response is not a JSON array of package objects,
		// the callback gets the exception's message.
		query.params.put("planItemID", planItemID);
		query.params.put("typeID", typeID);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONArray jsarr = (JSONArray)data;
						List<Compound> arr = new ArrayList<Compound>();
						for(int i = 0; i < jsarr.size(); i++)
							arr.add(new Compound(jsarr.getJSONObject(i)));
						callback.onResult(true, message, arr);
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
	
	public static void getDetail(int ID, ResultCallback<String> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getCompoundDetail");
		query.params.put("ID", ID);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				// Passes the server's success flag through unchanged, turns a null result into an
				// empty string and any other result into its text.
				callback.onResult(succeed, message, data == null ? "" : data.toString());
			}			
		});
	}
}
