/*
 * Models chat messages and the two server calls around them: send serializes a list of ChatPost
 * entries to JSON and posts it for a user, while list fetches the messages of a company from a
 * given message ID on and turns each returned JSON object into a Chat. Both calls go through
 * Server.runWithAuth and report back only through the ResultCallback they are given.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Chat implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Values for the Type field of Chat and ChatPost; the one-argument ChatPost constructor uses
     * Type_Text.
     */
    public static final String Type_Text = "Text";
    public static final String Type_Picture = "Picture";
    public static final String Type_Voice = "Voice";
    public static final String Type_File = "File";
    /**
     * The JSON object the message was built from, so fields not copied below stay reachable.
     */
    public JSONObject raw;
    public long ID;
    public int UserID;
    public int CompanyID;
    public Date CreateTime;
    public String Type;
    /**
     *  消息内容
     */
    public String Content;

    public Chat(JSONObject jsobj) {
        raw = jsobj;
        ID = jsobj.getLongValue("ID");
        UserID = jsobj.getIntValue("UserID");
        CompanyID = jsobj.getIntValue("CompanyID");
        // The server sends seconds and Date takes milliseconds, hence the factor: 1500000000
        // becomes 1500000000000. A missing key reads as 0 and gives the epoch.
        CreateTime = new Date(jsobj.getLongValue("CreateTime") * 1000);
        Type = jsobj.getString("Type");
        Content = jsobj.getString("Content");
    }

    public static void send(int UserID, List<ChatPost> data, ResultCallback<Boolean> callback) {
        // With a null or empty list no request is made and the callback is never called.
        if (data == null || data.size() == 0) {
            return;
        }

        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("postChat");
        query.method = HttpQuery.HttpQueryMethod.Post;
        query.params.put("userid", UserID);
        // The whole list travels as one JSON array string, each element carrying the Type and
        // Content of a ChatPost.
        query.params.put("message", JSON.toJSONString(data));

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                // The server's payload is dropped, and the success flag itself is passed on as the
                // Boolean result.
                callback.onResult(succeed, message, succeed);
            }
        });
    }

    public static void list(int CompanyID, long lastID, ResultCallback<List<Chat>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getChatMessages");
        query.params.put("companyid", CompanyID);
        query.params.put("lastMessageID", lastID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        // A payload that is not a JSONArray, or an element that is not an object,
                        // throws here and is reported as a failure with the exception message
                        // instead of a partial list.
                        JSONArray jsarr = (JSONArray) data;
                        List<Chat> messages = new ArrayList<>();
                        for (int i = 0; i < jsarr.size(); i++) {
                            messages.add(new Chat(jsarr.getJSONObject(i)));
                        }
                        callback.onResult(true, message, messages);
                    } catch (Exception ex) {
                        callback.onResult(false, ex.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    public static class ChatPost implements Serializable {
        private static final long serialVersionUID = 1L;
        public String Type;
        public String Content;
        public ChatPost(String text) {
            Type = Type_Text;
            Content = text;
        }
        public ChatPost(String type, String content) {
            Type = type;
            Content = content;
        }
    }
}
