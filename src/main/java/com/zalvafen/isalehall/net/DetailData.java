/*
 * Parses the full detail of one order from a single server response. getDetailData requests it by
 * ID, and the constructor splits the JSON into order info, receipts, processing records, CRM info
 * and action entries. The orderInfo object must be present, since DetailOrderInfo reads from it
 * directly. The other sections are optional: when one is absent, its list stays empty or its field
 * keeps its default. getDetailData turns any exception thrown while parsing into a failed
 * callback.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import network.HttpQuery;
import network.ResultCallback;

public class DetailData {

    public DetailOrderInfo detailOrderInfo;
    public ArrayList<DetailActionList.DetailActionForm> detailActionForm = new ArrayList<>();
    public ArrayList<DetailReceipt> detailReceipts = new ArrayList<>();
    public ArrayList<DetailActionList> detailActionList = new ArrayList<>();
    public ArrayList<DetailRecords> detailRecords = new ArrayList<>();
    /**
     * Starts as an empty CRMInfo, so callers get a non-null object even when the response has no
     * crmInfo.
     */
    public CRMInfo detailCRMInfo = new CRMInfo();

    /**
     * With several action entries, these two hold only the last entry's action and fields, because
     * each pass of the loop overwrites them.
     */
    public DetailActionList.DetailAction detailAction;

    public DetailActionList.DetailFields detailFields;




    public DetailData(JSONObject jsobj) {
        JSONObject json = jsobj.getJSONObject("orderInfo");
        detailOrderInfo = new DetailOrderInfo(json);

        Object jsarrReceipt = jsobj.get("Receipt");
        // Receipt is type-checked instead of fetched with getJSONArray, so a value that is not an
        // array is skipped rather than converted.
        if (jsarrReceipt != null && jsarrReceipt instanceof JSONArray) {
            JSONArray jsarr = (JSONArray) jsarrReceipt;
            for (int i = 0; i < jsarr.size(); i++) {
                DetailReceipt dtlReceipt = new DetailReceipt(jsarr.getJSONObject(i));
                detailReceipts.add(dtlReceipt);
            }
        }

        JSONArray jsarrRecords = jsobj.getJSONArray("Records");
        if (jsarrRecords != null) {
            for (int i = 0; i < jsarrRecords.size(); i++) {
                DetailRecords dtlRecords = new DetailRecords(jsarrRecords.getJSONObject(i));
                detailRecords.add(dtlRecords);
            }
        }

        JSONObject jsonCRMInfo = jsobj.getJSONObject("crmInfo");
        if (jsonCRMInfo != null) {
            detailCRMInfo.Raw = jsonCRMInfo;
            detailCRMInfo.AccountNumber = jsonCRMInfo.getString("AccountNumber");
        }

        JSONArray jsarrActionList = jsobj.getJSONArray("data");
        if (jsarrActionList != null && jsarrActionList.size() > 0) {
            for (int i = 0; i< jsarrActionList.size(); i++) {
                DetailActionList dtlActList = new DetailActionList();
                dtlActList.Raw = jsarrActionList.getJSONObject(i);
                detailActionList.add(dtlActList);

                // The forms of every entry are collected into one flat detailActionForm list, with
                // no record of which entry each form came from.
                JSONArray ActionForm = jsarrActionList.getJSONObject(i).getJSONArray("ActionForm");
                if (ActionForm != null && ActionForm.size() > 0) {
                    for (int j = 0; j< ActionForm.size(); j++) {
                        DetailActionList.DetailActionForm dtlActFrm = new DetailActionList.DetailActionForm(ActionForm.getJSONObject(j));
                        detailActionForm.add(dtlActFrm);
                    }
                }

                // An entry without an action object passes null to DetailAction, which throws;
                // getDetailData then reports that as a failure.
                detailAction = new DetailActionList.DetailAction(jsarrActionList.getJSONObject(i).getJSONObject("action"));
                detailFields = new DetailActionList.DetailFields(jsarrActionList.getJSONObject(i).getJSONObject("fields"));
            }
        }
    }

    public static void getDetailData(long orderid, final ResultCallback<DetailData> callback) {
        HttpQuery q = new HttpQuery();
        q.url = Server.getAPIAddress("getOrderInfo");
        q.params.put("orderid", orderid);
        Server.runWithAuth(q, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        JSONObject jsobj = (JSONObject) data;
                        DetailData detailData = new DetailData(jsobj);
                        callback.onResult(true, message, detailData);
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
