/*
 * Holds one advertisement entry (name, image URL, link, banner flag) and fetches the list. list
 * builds its URL by appending "getHeadAd" to the base API address instead of using the keyed
 * getAPIAddress form. It reports success only when the payload is a JSON array.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Advertisment implements Serializable {

	private static final long serialVersionUID = -294789135965796382L;
	public String Name;
	public String ImageUrl;
	public String Link;

	public Advertisment(JSONObject jsobj) {
		this.Name = jsobj.getString("name");
		this.ImageUrl = jsobj.getString("icon");
		this.Link = jsobj.getString("link");
		// A missing "isbar" reads as false.
		this.ShowBanner = jsobj.getBooleanValue("isbar");
	}

	public boolean ShowBanner;

	public static void list(final ResultCallback<List<Advertisment>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress() + "getHeadAd";
		Server.runWithAuth(query, new ResultCallback<Object>() {

			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				// The instanceof test takes the place of a cast-and-catch: a payload that is not
				// an array reports failure with the server's message.
				if (succeed && data instanceof JSONArray) {
					JSONArray jsarr = (JSONArray) data;
					ArrayList<Advertisment> lst = new ArrayList<Advertisment>();
					for (int i = 0; i < jsarr.size(); i++) {
						lst.add(new Advertisment(jsarr.getJSONObject(i)));
					}
					callback.onResult(true, message, lst);
				} else {
					callback.onResult(false, message, null);
				}
			}

		});
	}
}
