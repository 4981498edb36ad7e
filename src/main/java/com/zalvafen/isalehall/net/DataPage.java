/*
 * Page metadata read from a paged response. The constructor leaves data null, so whoever builds
 * the page must fill it; CurrentPage comes from the nowPage key.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class DataPage<T> {
    public int Count;
    public int TotalPages;
    public int TotalRows;
    public int CurrentPage;
    public List<T> data;

    public DataPage(JSONObject jsobj) {
        this.Count = jsobj.getIntValue("count");
        this.TotalPages = jsobj.getIntValue("totalPages");
        this.TotalRows = jsobj.getIntValue("totalRows");
        this.CurrentPage = jsobj.getIntValue("nowPage");
    }
}
