/*
 * Models a phone number offered for sale and wraps the endpoints that page through such numbers
 * and lock or unlock one. list maps the PlanType enum onto the server's numeric codes, sends the
 * filters, and builds a DataPage of NumberInfo from the reply's data array. lock and unlock pass
 * their callback straight to Server.runWithAuth. Parsed objects keep the source JSON in Raw, so
 * toJSON can send back every field the server supplied.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import network.HttpQuery;
import network.ResultCallback;

public class NumberInfo implements Serializable {
    private static final long serialVersionUID = 169713295843755411L;

    public enum PlanType {
        All,
        CRM3G,
        CRM4G,
    }

    public String UIM;
    public String Phone;
    public int Rank;
    public float Prefund;
    public float MinimumConsumption;
    public JSONObject Raw;

    /**
     * Equality is by Phone: two instances with equal non-null Phone values are equal, while an
     * instance with a null Phone equals only itself. The check is one-sided, so a.equals(b)
     * compares a's Phone with b's and is false when b has none.
     */
    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        if (Phone == null) {
            flag = (o == this);
        } else {
            if (o instanceof NumberInfo) {
                if (o == this) {
                    flag = super.equals(o);
                } else {
                    NumberInfo onum = (NumberInfo) o;
                    flag = Phone.equals(onum.Phone);
                }
            } else {
                flag = super.equals(o);
            }
        }
        return flag;
    }

    /** Follows equals: the Phone's hash, or the instance's own without a Phone. */
    @Override
    public int hashCode() {
        return Phone == null ? super.hashCode() : Phone.hashCode();
    }

    public NumberInfo() {
    }

    /**
     * getIntValue and getFloatValue fall back to 0 when a key is absent. The key names Prestore
     * and MinCharge differ from the field names they fill.
     */
    public NumberInfo(JSONObject jsobj) {
        Phone = jsobj.getString("Phone");
        Rank = jsobj.getIntValue("Rank");
        Prefund = jsobj.getFloatValue("Prestore");
        MinimumConsumption = jsobj.getFloatValue("MinCharge");
        UIM = jsobj.getString("UIM");
        Raw = jsobj;
    }

    public JSONObject toJSON() {
        JSONObject object;
        if (Raw == null) {
            object = new JSONObject();
        } else {
            // Cloning leaves Raw untouched, and only UIM, Prestore and Phone are overwritten, so
            // Rank, MinCharge and any other server keys go back as first received.
            object = (JSONObject) this.Raw.clone();
        }
        object.put("UIM", UIM);
        object.put("Prestore", this.Prefund);
        object.put("Phone", this.Phone);
        return object;
    }

    public static void list(int CompanyID, PlanType type, int netType, int rank, int page, String keyword, final ResultCallback<DataPage<NumberInfo>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getPhonePages");
        query.params.put("companyid", CompanyID);
        query.params.put("rank", rank);
        query.params.put("NetType", netType);
        // All adds no PlanType parameter. CRM3G is sent as 1 and CRM4G as 2, the same codes
        // PlanInfo decodes.
        switch (type) {
            case CRM3G:
                query.params.put("PlanType", 1);
                break;
            case CRM4G:
                query.params.put("PlanType", 2);
                break;
        }
        query.params.put("p", page);
        query.params.put("keyword", keyword);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        JSONObject jsobj = (JSONObject) data;
                        DataPage<NumberInfo> page = new DataPage<>(jsobj);

                        JSONArray jsarr = jsobj.getJSONArray("data");
                        page.data = new ArrayList<>();
                        for (int i = 0; i < jsarr.size(); ++i) {
                            page.data.add(new NumberInfo(jsarr.getJSONObject(i)));
                        }

                        callback.onResult(true, message, page);
                    } catch (Exception ex) {
                        callback.onResult(false, ex.getMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    public static void lock(int CompanyID, String number, ResultCallback<Object> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("postLockPhone");
        query.params.put("companyid", CompanyID);
        query.params.put("phone", number);
        query.method = HttpQuery.HttpQueryMethod.Post;

        Server.runWithAuth(query, callback);
    }

    public static void unlock(int CompanyID, String number, ResultCallback<Object> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("postUnLockPhone");
        query.params.put("companyid", CompanyID);
        query.params.put("phone", number);
        query.method = HttpQuery.HttpQueryMethod.Post;

        Server.runWithAuth(query, callback);
    }

    public static String formatCellphoneNumber(String number) {
        try {
            // Splits the number into groups of 3, 4 and the rest, e.g. "12345678901" becomes "123
            // 4567 8901". A string shorter than 7 characters, or a null, makes substring throw and
            // is returned unchanged. Exactly 7 characters leave an empty third group and a
            // trailing space.
            String first = number.substring(0, 3);
            String second = number.substring(3, 7);
            String third = number.substring(7);
            number = String.format("%s %s %s", first, second, third);
        } catch (Exception ex) {
        }

        return number;
    }

    public static boolean isTelNumber(String tel) {
        // Only the length is checked: after trimming and removing spaces, any string of at most 11
        // characters counts, including an empty one or one with letters. A null argument throws.
        return tel.trim().replace(" ", "").length() <= 11;
    }
}
