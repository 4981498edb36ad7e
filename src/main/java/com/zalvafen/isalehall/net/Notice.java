/*
 * Wraps the notice endpoints: list fetches a company's notice headers, get(long, ...) fetches one
 * notice body, the two URL builders make page addresses for the logged-in account, and
 * get(Context) fetches a single notice. Every network call goes through Server.runWithAuth. Each
 * reply handler turns the raw data into typed results and reports any parse exception as a failed
 * result carrying the exception's message. get(Context) keeps the CreateTime of the last notice it
 * received in local storage and sends it with the next query, so successive calls depend on each
 * other across app runs.
 */
package com.zalvafen.isalehall.net;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import filesystem.LocalStorage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

/**
 * A notice header as the server sends it; the body is fetched separately through get(long, ...) or
 * opened through getContentUrl.
 */
public class Notice implements Serializable {
    private static final long serialVersionUID = 1613953276655446664L;

    public long ID;
    public Date CreateTime;
    public String Title;
    public int Type;

    public Notice(JSONObject jsobj) {
        ID = jsobj.getLongValue("ID");
        // server sends seconds since epoch
        CreateTime = new Date(jsobj.getLongValue("CreateTime") * 1000l);
        Title = jsobj.getString("Title");
        Type = jsobj.getIntValue("Type");
    }

    public static void list(int CompanyID, final ResultCallback<List<Notice>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getNoticeList");
        query.params.put("companyid", CompanyID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        List<Notice> arr;

                        // A null payload counts as an empty list rather than a failure, while a
                        // payload that is not a JSONArray makes the cast throw and is reported as
                        // a failure.
                        if (data == null) {
                            arr = new ArrayList<>();
                        } else {
                            JSONArray jsarr = (JSONArray) data;
                            arr = new ArrayList<>();
                            for (int i = 0; i < jsarr.size(); ++i) {
                                arr.add(new Notice(jsarr.getJSONObject(i)));
                            }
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

    /**
     * Passes on only the notice body. The reply must be a JSON object, and its Content string may
     * be null if the key is absent; a null reply throws and is reported as a failure.
     */
    public static void get(long id, final ResultCallback<String> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getNoticeDetail");
        query.params.put("id", id);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        JSONObject jsobj = (JSONObject) data;
                        callback.onResult(true, message, jsobj.getString("Content"));
                    } catch (Exception ex) {
                        callback.onResult(false, ex.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    public static String getListUrl() {
        Account acc = Account.getCurrentAccount();
        // Without a current account no URL can be built, and an empty string is returned instead
        // of null, so callers must test for emptiness.
        if (acc == null) {
            return "";
        } else {
            return String.format("%s/index.php/api/touch/notice/userid/%d/verify/%s", Server.ServerAddress, acc.ID, Server.makeEncStr());
        }
    }

    public String getContentUrl() {
        Account acc = Account.getCurrentAccount();
        if (acc == null) {
            return "";
        } else {
            // Embeds this notice's ID and the account ID, and computes the verify value by calling
            // Server.makeEncStr on every call.
            return String.format("%s/index.php/api/touch/noticeinfo/id/%d/userid/%d/verify/%s",
                    Server.ServerAddress, this.ID, acc.ID, Server.makeEncStr());
        }
    }

    public static void get(final Context ctx, final ResultCallback<Notice> callback) {
        final String path = LocalStorage.getSavePath(ctx, "server.last_notice");

        String CreateTime = null;
        // Any failure while reading, including a null result reaching getTime(), deletes the
        // stored file. The query then goes out without CreateTime.
        try {
            // Example: a stored Date of 90,500 ms gives 90500 / 1000 = 90, so "90" is sent. The
            // millisecond remainder is dropped, matching the whole seconds the constructor reads.
            CreateTime = String.valueOf(((Date) LocalStorage.readObject(path)).getTime() / 1000);
        } catch (Exception ex) {
            LocalStorage.delete(path);
        }

        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getNotice");
        if (CreateTime != null) {
            // Sent as epoch seconds, as the server sends it.
            query.params.put("CreateTime", CreateTime);
        }
        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        Notice n = new Notice((JSONObject) data);
                        // The CreateTime is stored only after parsing succeeds, so a failed or
                        // unparsable reply leaves the previous value in place for the next call.
                        // If writeObject throws, the whole result is reported as a failure even
                        // though the notice was parsed.
                        LocalStorage.writeObject(path, n.CreateTime);
                        callback.onResult(true, message, n);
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
