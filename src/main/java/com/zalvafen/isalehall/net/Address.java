/*
 * Covers address lookup in three steps: areas, addresses inside an area, and the resources
 * available at an address. Callers go from listAreas (top level for parentID 0, children
 * otherwise) to listAddresses with area IDs and a keyword, then to listResources with area, site
 * and address IDs. Each list call uses Server.runWithAuth and maps the returned JSON array element
 * by element; parse errors become a failure with the exception message. Address and Area keep the
 * raw server object so toJSON can send it back with edited fields laid over it.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Address implements Serializable {

	private static final long serialVersionUID = 6048178332478312793L;
	public int ID;
	public String Title;
	public int SiteID;
	public String SiteName;
	/**
	 * Defaults to an empty object so instances built with the no-arg constructor can still call
	 * toJSON.
	 */
	public JSONObject Raw = new JSONObject();

	/**
	 * Works on a shallow clone, so the stored Raw is not changed. It overwrites the id and
	 * description and rebuilds "site" from SiteID and SiteName; other raw keys pass through
	 * unchanged.
	 */
	public JSONObject toJSON() {
		JSONObject jsobj = (JSONObject) Raw.clone();
		jsobj.put("addressID", ID);
		jsobj.put("addressDesc", Title);
		JSONObject jsSite = new JSONObject();
		jsSite.put("siteID", SiteID);
		jsSite.put("siteName", SiteName);
		jsobj.put("site", jsSite);
		return jsobj;
	}

	public Address(JSONObject jsobj) {
		this.ID = jsobj.getIntValue("addressID");
		this.Title = jsobj.getString("addressDesc");
		// A missing "site" object makes getJSONObject return null and the constructor throw.
		// Inside listAddresses this is caught and reported as a failure.
		this.SiteID = jsobj.getJSONObject("site").getIntValue("siteID");
		this.SiteName = jsobj.getJSONObject("site").getString("siteName");
		this.Raw = jsobj;
	}

	public Address() {

	}

	public static class Area implements Serializable {
		public int ID;
		public String Title;
		private static final long serialVersionUID = 7241280965036639478L;
		/**
		 * Holds the source object so Area.toJSON can return it with ID and Title overlaid on a
		 * clone.
		 */
		public JSONObject Raw = new JSONObject();

		public JSONObject toJSON() {
			JSONObject jsobj = (JSONObject) Raw.clone();
			jsobj.put("ID", ID);
			jsobj.put("Title", Title);
			return jsobj;
		}

		public Area(JSONObject jsobj) {
			this.ID = jsobj.getIntValue("ID");
			this.Title = jsobj.getString("Title");
			this.Raw = jsobj;
		}

		public Area() {

		}
	}

	public static void listAreas(int parentID, final ResultCallback<List<Area>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getTelecomArea");
		// A parentID of 0 or less sends no pid, which asks for the top-level areas.
		if (parentID > 0) {
			query.params.put("pid", parentID);
		}

		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONArray jsarr = (JSONArray) data;
						ArrayList<Address.Area> arr = new ArrayList<Address.Area>();
						for (int i = 0; i < jsarr.size(); i++) {
							arr.add(new Area(jsarr.getJSONObject(i)));
						}
						callback.onResult(true, message, arr);
					} catch (Exception ex) {
						callback.onResult(false, ex.getMessage(), null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});

	}

	public static void listAddresses(int areaID, int subAreaID, String keywords, final ResultCallback<List<Address>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getQueryAddress");
		query.params.put("areaCode", areaID);
		query.params.put("subAreaID", subAreaID);
		// The keyword is URL-encoded before it goes into params; for example "a b" becomes "a+b".
		query.params.put("addressKey", URLEncoder.encode(keywords));

		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONArray jsarr = (JSONArray) data;
						ArrayList<Address> arr = new ArrayList<Address>();
						for (int i = 0; i < jsarr.size(); i++) {
							arr.add(new Address(jsarr.getJSONObject(i)));
						}
						callback.onResult(true, message, arr);
					} catch (Exception ex) {
						callback.onResult(false, ex.getMessage(), null);
					}
				} else {
					callback.onResult(false, message, null);
				}
			}
		});

	}

	public static class TelecomResource {
		public TelecomResource(JSONObject jsobj) {
			Name = jsobj.getString("name");
			// Type 0 sets only isTel, type 1 sets only isWan, and type 2 sets both. Any other
			// value leaves both false.
			switch (jsobj.getIntValue("type")) {
			case 0:
				isTel = true;
				break;
			case 1:
				isWan = true;
				break;
			case 2:
				isWan = true;
				isTel = true;
				break;
			}
			// Any nonzero "code" counts as available. A missing code reads as 0, so the resource
			// is unavailable.
			available = jsobj.getIntValue("code") != 0;
		}

		public String Name;
		public boolean isTel;
		public boolean isWan;
		public boolean available;

	}

	public static void listResources(int areaID, int siteID, int addressID, final ResultCallback<List<TelecomResource>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getResourceConfirm");
		query.params.put("areaCode", areaID);
		query.params.put("siteID", siteID);
		query.params.put("addressID", addressID);
		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONArray jsarr = (JSONArray) data;
						List<TelecomResource> reslst = new ArrayList<Address.TelecomResource>();
						for (int i = 0; i < jsarr.size(); i++) {
							reslst.add(new TelecomResource(jsarr.getJSONObject(i)));
						}
						callback.onResult(succeed, message, reslst);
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
