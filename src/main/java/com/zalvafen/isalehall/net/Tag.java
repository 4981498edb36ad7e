/*
 * Fetches the business tags for an application type and handling company through an authenticated
 * API call. It turns the returned JSON array into Tag objects, kept in server order.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

public class Tag implements Serializable{
    /**
     * Missing fields give ID 0 and null strings rather than failing.
     */
    public Tag(JSONObject jsobj){
        ID=jsobj.getIntValue("ID");
        Content=jsobj.getString("Content");
        Title=jsobj.getString("Title");
    }
    public int ID;
    public String Content;
    public String Title;

    private static final long serialVersionUID = -1550966729053109801L;

    public static void list(int orderType,int companyID,final ResultCallback<List<Tag>> callback){
        //根据业务标签的申请类型和受理公司编码获取标签数据

        HttpQuery query=new HttpQuery();
        query.url=Server.getAPIAddress("getLabel");
        query.params.put("type",orderType);
        query.params.put("companyid",companyID);
        Server.runWithAuth(query, new ResultCallback<Object>() {

            @Override
            public void onResult(Boolean succeed, String message, Object data) {

                if(succeed){
                    try {
                        // A reply that is not an array, or any element that fails to convert,
                        // throws here and is reported as failure with the exception message, never
                        // as a partial list.
                        JSONArray jsarr = (JSONArray) data;
                        ArrayList<Tag> lst=new ArrayList<Tag>();
                        for(int i=0;i<jsarr.size();i++){
                            lst.add(new Tag(jsarr.getJSONObject(i)));
                        }
                        callback.onResult(true,message,lst);
                    }catch (Exception ex){
                        callback.onResult(false,ex.getMessage(),null);
                    }
                }else{
                    callback.onResult(false,message,null);
                }
            }
        });
    }

}
