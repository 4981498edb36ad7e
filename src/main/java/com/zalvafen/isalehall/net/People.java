/*
 * Holds a person's identity details and wraps the server endpoints for ID card records and
 * certificate types. listFromCenterIDCardScanner pages through stored card summaries,
 * getIDCardOfIndex turns one stored record into an IDCardInfo, and listCertificateTypes lists
 * certificate types. Each call runs through Server.runWithAuth and reports parse exceptions as
 * failed results. dateFromString is used by the card lookup to read both the birthday and the
 * validity period.
 */
package com.zalvafen.isalehall.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import network.HttpQuery;
import network.ResultCallback;

import utility.Base64;

public class People implements Serializable {
    private static final long serialVersionUID = -7514279083456593017L;

    public static class CertificateType {
        public int ID;
        public String Name;
        public int Sort;

        public CertificateType(JSONObject jsobj) {
            ID = jsobj.getIntValue("ID");
            Name = jsobj.getString("Name");
            Sort = jsobj.getIntValue("Sort");
        }

        public CertificateType() {
        }
    }

    public People() {
    }

    public People(JSONObject jsobj) {

    }


    public String Name;
    public String Address;
    public String IDCardNumber;
    public String IDCardPhotoFrontUrl;
    public String IDCardPhotoFrontCachePath;
    public String IDCardPhotoBackUrl;
    public String IDCardPhotoBackCachePath;

    /**
     * Serializes under the server's lowercase key names, with the card number sent as serial. Only
     * the photo URLs are sent, never the local cache paths.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("name", this.Name);
        json.put("address", this.Address);
        json.put("serial", this.IDCardNumber);
        json.put("frontPhotoUrl", this.IDCardPhotoFrontUrl);
        json.put("backPhotoUrl", this.IDCardPhotoBackUrl);
        return json;
    }

    public static class IDCardIndexItem {
        public int ID;
        public String Name;
        public String IDCardNumber;

        /**
         * The server's Number key becomes IDCardNumber.
         */
        public IDCardIndexItem(JSONObject jsobj) {
            ID = jsobj.getIntValue("ID");
            Name = jsobj.getString("Name");
            IDCardNumber = jsobj.getString("Number");
        }
    }

    public static void listFromCenterIDCardScanner(int CompanyID, String keywords, int page, final ResultCallback<DataPage<IDCardIndexItem>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getIdcardPages");
        query.params.put("companyid", CompanyID);
        query.params.put("keyword", keywords);
        query.params.put("p", page);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        JSONObject jsobj = (JSONObject) data;
                        DataPage<IDCardIndexItem> result = new DataPage<>(jsobj);
                        // The list is assigned here after construction, so it holds exactly the
                        // parsed items of the reply's data array. A missing data array leaves
                        // jsarr null, and the call then fails.
                        result.data = new ArrayList<>();

                        JSONArray jsarr = jsobj.getJSONArray("data");
                        for (int i = 0; i < jsarr.size(); ++i) {
                            JSONObject itemobj = jsarr.getJSONObject(i);
                            IDCardIndexItem item = new IDCardIndexItem(itemobj);
                            result.data.add(item);
                        }

                        callback.onResult(true, message, result);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callback.onResult(false, ex.getLocalizedMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    /**
     * Reads fixed positions: characters 0-3 are the year, 5-6 the month and 8-9 the day. The
     * characters at 4 and 7 are never checked, so any separator works. Calendar.MONTH is
     * zero-based, hence month - 1, so a month of 5 is stored as 4. Hours, minutes and seconds stay
     * those of the current moment, because only the date fields are set. Strings shorter than 10
     * characters or containing non-digits there throw.
     */
    private static Date dateFromString(String str) {
        Calendar cale = Calendar.getInstance();
        int year = Integer.parseInt(str.substring(0, 4));
        int month = Integer.parseInt(str.substring(5, 7));
        int day = Integer.parseInt(str.substring(8, 10));
        cale.set(Calendar.YEAR, year);
        cale.set(Calendar.MONTH, month - 1);
        cale.set(Calendar.DATE, day);
        return cale.getTime();
    }

    public static void getIDCardOfIndex(int idcardIndexID, final ResultCallback<IDCardInfo> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getIdcardInfo");
        query.params.put("idcardid", idcardIndexID);

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        JSONObject jsobj = (JSONObject) data;

                        IDCardInfo cardInfo = new IDCardInfo();

                        cardInfo.address = jsobj.getString("Address");
                        // A missing or malformed Birthday throws here and fails the whole lookup.
                        cardInfo.birthday = dateFromString(jsobj.getString("Birthday"));
                        cardInfo.gender = jsobj.getString("Gender");
                        cardInfo.issuingAuthority = jsobj.getString("IssuingAuthority");
                        cardInfo.name = jsobj.getString("Name");
                        cardInfo.nationality = jsobj.getString("Nation");
                        cardInfo.idNumber = jsobj.getString("Number");
                        String pictureBase64 = jsobj.getString("Picture");
                        // Without a Picture key the photo is left unassigned rather than failing
                        // the lookup.
                        if (pictureBase64 != null) {
                            cardInfo.photo = Base64.decode(pictureBase64, android.util.Base64.DEFAULT);
                        }
                        String string = jsobj.getString("ValidityPeriod");
                        try {
                            // The period is split on '-', so its two dates must use some other
                            // separator; if '-' appears inside them, dates[0] is only the year and
                            // dateFromString throws. Any such failure, including a missing
                            // ValidityPeriod, is swallowed here. It leaves the failed date, and
                            // any after it, unassigned, while the lookup still reports success.
                            String[] dates = string.split("-");
                            cardInfo.effectiveDate = dateFromString(dates[0]);
                            cardInfo.expiryDate = dateFromString(dates[1]);
                        } catch (Exception ex) {
                        }

                        callback.onResult(true, message, cardInfo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callback.onResult(false, ex.getLocalizedMessage(), null);
                    }
                } else {
                    callback.onResult(false, message, null);
                }
            }
        });
    }

    /**
     * Sends no company ID, unlike the card listing. A null or non-array payload throws and is
     * reported as a failure.
     */
    public static void listCertificateTypes(final ResultCallback<List<CertificateType>> callback) {
        HttpQuery query = new HttpQuery();
        query.url = Server.getAPIAddress("getCertificateList");

        Server.runWithAuth(query, new ResultCallback<Object>() {
            @Override
            public void onResult(Boolean succeed, String message, Object data) {
                if (succeed) {
                    try {
                        List<CertificateType> result = new ArrayList<>();
                        JSONArray jsarr = (JSONArray) data;
                        for (int i = 0; i < jsarr.size(); ++i) {
                            result.add(new CertificateType(jsarr.getJSONObject(i)));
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
}
