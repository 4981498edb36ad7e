/*
 * Models tariff plans and the items within a plan, and wraps the endpoints that list plans, list a
 * plan's items and fetch one item. PlanInfo and Item decode the server's numeric PlanType the same
 * way NumberInfo.list encodes it. Every call goes through Server.runWithAuth and reports any parse
 * exception as a failed result carrying the exception message.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class PlanInfo implements Serializable {
    private static final long serialVersionUID = -7089264652726148550L;

    public int ID;
    public String Name;
    public NumberInfo.PlanType Type;

    public PlanInfo(JSONObject jsobj) {
        ID = jsobj.getIntValue("ID");
        Name = jsobj.getString("Name");

        // 1 maps to CRM3G and 2 to CRM4G; any other code, including the 0 that a missing key
        // yields, becomes All.
        switch (jsobj.getIntValue("PlanType")) {
            case 1:
                Type = NumberInfo.PlanType.CRM3G;
                break;
            case 2:
                Type = NumberInfo.PlanType.CRM4G;
                break;
            default:
                Type = NumberInfo.PlanType.All;
                break;
        }
    }

    public PlanInfo() {
    }

    public static void list(int CompanyID, final ResultCallback<List<PlanInfo>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getPlanList");
        query.params.put("companyid", CompanyID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        // A null payload leaves jsarr null and makes size() throw, so an empty
                        // reply is reported as a failure, not as an empty list.
                        JSONArray jsarr = (JSONArray) data;
                        ArrayList<PlanInfo> lst = new ArrayList<>();
                        for (int i = 0; i < jsarr.size(); ++i) {
                            lst.add(new PlanInfo(jsarr.getJSONObject(i)));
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

    public static class Item implements Serializable {
        private static final long serialVersionUID = -7847057372287273943L;

        public int ID;
        public String Name;
        public String Description;
        public NumberInfo.PlanType Type;

        public Item() {
        }

        public Item(JSONObject jsobj) {
            ID = jsobj.getIntValue("ID");
            Name = jsobj.getString("Name");
            Description = jsobj.getString("Description");

            // Uses the same decoding as the PlanInfo constructor, so the two must be changed
            // together.
            switch (jsobj.getIntValue("PlanType")) {
                case 1:
                    Type = NumberInfo.PlanType.CRM3G;
                    break;
                case 2:
                    Type = NumberInfo.PlanType.CRM4G;
                    break;
                default:
                    Type = NumberInfo.PlanType.All;
                    break;
            }
        }
    }

    /**
     * No page parameter is sent, and the result is a plain list rather than a DataPage.
     */
    public static void listItems(int CompanyID, int PlanID, String keyword, final ResultCallback<List<Item>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getPlanProjectPages");
        query.params.put("companyid", CompanyID);
        query.params.put("planid", PlanID);
        // A null or empty keyword is left out of the query rather than sent as an empty value.
        if (keyword != null && keyword.length() > 0) {
            query.params.put("keyword", keyword);
        }

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        // A String payload is treated as no items and reported as success; any
                        // other payload that is not an array fails the cast.
                        if (data instanceof String) {
                            callback.onResult(true, message, new ArrayList<Item>());
                        } else {
                            JSONArray jsarr = (JSONArray) data;
                            List<Item> lst = new ArrayList<>();
                            for (int i = 0; i < jsarr.size(); ++i) {
                                lst.add(new Item(jsarr.getJSONObject(i)));
                            }
                            callback.onResult(true, message, lst);
                        }
                    } catch (Exception ex) {
                        callback.onResult(false, ex.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    public static void getItemInfo(int ID, final ResultCallback<Item> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getPlanProjectInfo");
        query.params.put("id", ID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        // A null reply passes the cast but throws in the Item constructor, and a
                        // non-object reply fails the cast; both are reported as failures.
                        Item item = new Item((JSONObject) data);
                        callback.onResult(true, message, item);
                    } catch (Exception e) {
                        callback.onResult(false, e.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }
}
