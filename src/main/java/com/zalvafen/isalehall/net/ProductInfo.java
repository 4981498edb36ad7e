package com.zalvafen.isalehall.net;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import network.HttpQuery;
import network.ResultCallback;

/**
 * A product of the shop's goods (ID, Name, Price, Picture as a server path), and its serial numbers
 * (IMEI): stock, locks while an order is being made, and the devices lent to a user.
 */
public class ProductInfo implements Serializable {

	private static final long serialVersionUID = 2471913380413502277L;

	public int ID;
	public String Name;
	public float Price;
	public String Picture;
	public JSONObject raw;

	public ProductInfo() {
		raw = new JSONObject();
	}

	public ProductInfo(JSONObject jsobj) {
		ID = jsobj.getIntValue("ID");
		Name = jsobj.getString("Name");
		Price = jsobj.getFloatValue("Price");
		Picture = jsobj.getString("Picture");
		raw = jsobj;
	}

	/** The goods of the library, page by page, found by keywords and filter items (param → item ID). */
	public static void list(int companyID, int page, String keywords, Map<String, Integer> params,
			final ResultCallback<DataPage<ProductInfo>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getGoodsPages");
		query.params.put("companyid", companyID);
		query.params.put("p", page);
		query.params.put("keyword", keywords);
		if (params != null)
			query.params.putAll(params);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONObject jsobj = (JSONObject) data;
						DataPage<ProductInfo> result = new DataPage<>(jsobj);
						JSONArray jsarr = jsobj.getJSONArray("data");
						result.data = new ArrayList<>();
						for (int i = 0; i < jsarr.size(); i++)
							result.data.add(new ProductInfo(jsarr.getJSONObject(i)));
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

	/** Devices lent to the user in a lending state (1 lent, 2 sold, 3 returned), page by page. */
	public static void list(int companyID, int userID, int lendingState, int page,
			ResultCallback<DataPage<OrderInfo.ProductOrder>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getLendingPages");
		query.params.put("companyid", companyID);
		query.params.put("userid", userID);
		query.params.put("state", lendingState);
		query.params.put("p", page);
		listSerials(query, callback);
	}

	/** Serials in stock starting with the given text; restrictedProductID > 0 keeps one product's. */
	public static void list(int companyID, String serial, int restrictedProductID,
			ResultCallback<DataPage<OrderInfo.ProductOrder>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getIMEIPages");
		query.params.put("companyid", companyID);
		query.params.put("imei", serial);
		query.params.put("goodsid", restrictedProductID);
		listSerials(query, callback);
	}

	/** Each item is a product with its serial in "IMEI" and the price it goes for in "Price". */
	private static void listSerials(HttpQuery query, final ResultCallback<DataPage<OrderInfo.ProductOrder>> callback) {
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed) {
					try {
						JSONObject jsobj = (JSONObject) data;
						DataPage<OrderInfo.ProductOrder> result = new DataPage<>(jsobj);
						JSONArray jsarr = jsobj.getJSONArray("data");
						result.data = new ArrayList<>();
						for (int i = 0; i < jsarr.size(); i++) {
							JSONObject item = jsarr.getJSONObject(i);
							result.data.add(new OrderInfo.ProductOrder(new ProductInfo(item), item.getString("IMEI"),
									item.getFloatValue("Price")));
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

	/** The product of a serial that is in stock and free. */
	public static void checkIMEI(int companyID, String imei, final ResultCallback<ProductInfo> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("checkIMEI");
		query.params.put("companyid", companyID);
		query.params.put("imei", imei);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				if (succeed && data instanceof JSONObject)
					callback.onResult(true, message, new ProductInfo((JSONObject) data));
				else
					callback.onResult(false, message, null);
			}
		});
	}

	public static void lockIMEI(int companyID, String imei, ResultCallback<Boolean> callback) {
		postIMEI("postLockIMEI", companyID, imei, callback);
	}

	public static void unlockIMEI(int companyID, String imei, ResultCallback<Boolean> callback) {
		postIMEI("postUnLockIMEI", companyID, imei, callback);
	}

	private static void postIMEI(String api, int companyID, String imei, final ResultCallback<Boolean> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress(api);
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put("companyid", companyID);
		query.params.put("imei", imei);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				callback.onResult(succeed, message, succeed);
			}
		});
	}

	/** The product's introduction as (tab title, HTML) pairs; an empty list when it can't be had. */
	public static void getInfo(int companyID, int productID, final ResultCallback<List<Pair<String, String>>> callback) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getGoodsInfo");
		query.params.put("companyid", companyID);
		query.params.put("id", productID);
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				List<Pair<String, String>> tabs = new ArrayList<>();
				if (succeed && data instanceof JSONArray) {
					JSONArray jsarr = (JSONArray) data;
					for (int i = 0; i < jsarr.size(); i++)
						tabs.add(new Pair<>(jsarr.getJSONObject(i).getString("Title"), jsarr.getJSONObject(i).getString("Content")));
				}
				callback.onResult(succeed, message, tabs);
			}
		});
	}
}
