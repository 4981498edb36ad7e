/*
 * Describes the icons of a company's home screen and keeps the current list in a static cache
 * backed by a file. init must run first: it stores the Context used for the file path and loads
 * any saved list. load then fetches a fresh list from the server, replaces the cache and writes it
 * back to the file. getHomeIcons returns whatever the cache holds, which is null until init finds
 * a saved list or load succeeds.
 */
package com.zalvafen.isalehall.net;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import filesystem.LocalStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class HomeIcon implements Serializable {
    public String Name;
    public String Icon;
    public String Color;
    public String Select;
    public String PushReceiver;
    public String Link;
    public boolean ShowBanner;

    private static final long serialVersionUID = 1241777924211653580L;

    public HomeIcon(JSONObject jsobj) {
        Name = jsobj.getString("name");
        Icon = jsobj.getString("icon");
        Color = jsobj.getString("color");
        Select = jsobj.getString("select");
        PushReceiver = jsobj.getString("push_receiver");
        Link = jsobj.getString("link");
        // Only an isbar value of 1 turns the banner on; 0 or a missing key leave it off.
        ShowBanner = jsobj.getIntValue("isbar") == 1 ? true : false;
    }

    private static ArrayList<HomeIcon> homeIcons;


    private static Context runningContext;
    public static ArrayList<HomeIcon> getHomeIcons() {
        return homeIcons;
    }

    public static void init(Context ctx) {
        runningContext = ctx;
        try {
            // If reading fails, the file is deleted and homeIcons keeps its previous value.
            homeIcons = (ArrayList<HomeIcon>) LocalStorage.readObject(getSavePath(runningContext));
        } catch (Exception e) {
            LocalStorage.delete(getSavePath(runningContext));
        }
    }


    private static String getSavePath(Context ctx) {
        assert ctx != null;
        return LocalStorage.getSavePath(ctx, "server.homeIcons");
    }

    public static void load(int CompanyID, final ResultCallback<List<HomeIcon>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getAppsID");
        query.params.put("CompanyID", CompanyID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        ArrayList<HomeIcon> icons = new ArrayList<>();
                        JSONArray jsarr = (JSONArray) data;
                        for (int i = 0; i < jsarr.size(); i ++) {
                            icons.add(new HomeIcon(jsarr.getJSONObject(i)));
                        }

                        // The cache is replaced before the write, so if the write fails the new
                        // list is still in memory while the callback reports failure.
                        homeIcons = icons;
                        LocalStorage.writeObject(getSavePath(runningContext), icons);
                        callback.onResult(true, message, icons);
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
