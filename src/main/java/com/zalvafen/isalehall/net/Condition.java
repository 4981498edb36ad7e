/*
 * Fetches the goods filter conditions of a company and turns them into Section objects, each with
 * a key, a title and a list of selectable Items. Sections whose item list ends up empty are
 * dropped before the callback sees them. Any failure while reading the array ends in a failed
 * callback that carries the exception message.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Condition {

    public static void list(int CompanyID, final ResultCallback<List<Section>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getGoodsConditions");
        query.params.put("companyid", CompanyID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        final JSONArray jsarr = (JSONArray) data;
                        List<Section> sections = new ArrayList<>();
                        for (int i = 0; i < jsarr.size(); i++) {
                            Section sec = new Section(jsarr.getJSONObject(i));
                            // Empty sections are skipped. This includes sections whose list key
                            // was missing or malformed, since Section swallows that error and
                            // leaves Items empty.
                            if (sec.Items.size() > 0) {
                                sections.add(sec);
                            }
                        }
                        callback.onResult(true, message, sections);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callback.onResult(false, ex.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    public static class Section implements Serializable {
        private static final long serialVersionUID = 3423062094560564037L;
        public String Param;
        public String Title;
        public List<Item> Items;

        public Section(JSONObject jsobj) {
            // Section reads lower-case keys while Item below reads capitalised ones; Param holds
            // the server's key string unchanged.
            Param = jsobj.getString("key");
            Title = jsobj.getString("name");
            Items = new ArrayList<>();
            try {
                JSONArray arr = jsobj.getJSONArray("list");
                for (int i = 0; i < arr.size(); i++) {
                    Items.add(new Item(arr.getJSONObject(i)));
                }
            }catch (Exception ex) { }
        }
    }

    public static class Item implements Serializable {
        private static final long serialVersionUID = -1496646701390675500L;
        public String Name;
        public int ID;

        public Item(JSONObject jsobj) {
            Name = jsobj.getString("Name");
            ID = jsobj.getIntValue("ID");
        }
    }
}
