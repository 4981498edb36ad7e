package com.zalvafen.isalehall.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.BillingOption;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.Compound;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.ActionActivity;
import com.zalvafen.isalehall.ui.DocumentViewerActivity;
import com.zalvafen.isalehall.ui.MainActivity;
import com.zalvafen.isalehall.ui.StartActivity;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;
import com.zalvafen.isalehall.ui.dlg.AddressResourceDialog;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.CompoundSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReaderDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReadingInterface;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.dlg.MessageDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

/**
 * <strong>功能描述</strong>：WebView的URL处理器
 */
public class WebAppUrlProcessor {
    /**
     * Request code used when starting the receipt viewer; onActivityResult compares the returned
     * result code against this same value to decide whether to reload the page.
     */
    private static final int request_show_receipt=1001;
    /**
     * Host activity: the fragment manager for every dialog, the context for pickers and alerts,
     * and the activity finished by back and exit.
     */
    Activity activity;
    WebView webView;

    public WebAppUrlProcessor(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    Map<String, String> makeParams(String url) {
        Map<String, String> map = new HashMap<String, String>();
        int i = url.indexOf("?");
        if (i > 0) {
            String paramStr = url.substring(i + 1);
            String[] params = paramStr.split("&");
            for (String param : params) {
                String[] kv = param.split("=");
                if (kv.length >= 2)
                    map.put(kv[0], kv[1]);
            }
            return map;
        }
        return map;
    }

    /**
     * Makes text fit between single quotes in a javascript: URL. Backslashes are doubled first, so
     * the backslashes added for quotes and line breaks are not doubled again; for example it's
     * becomes it\'s and a\b becomes a\\b. Null input returns null, which String.format then prints
     * as the word null inside the quotes.
     */
    private static String jsLiteral(Object value) {
        if (value == null)
            return null;
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    public boolean dealUrl(String url) {
        // Back walks the WebView history first and closes the activity only once there is nothing
        // left to go back to.
        if (url.startsWith("app://back")) {
            if (webView.canGoBack())
                webView.goBack();
            else
                activity.finish();
        } else if (url.startsWith("app://exit")) {
            onExit(url);
        } else if (url.startsWith("app://logout")) {
            // Clears the session, then opens the start screen; FLAG_ACTIVITY_CLEAR_TOP removes
            // activities above an existing StartActivity in the task, and this branch does not
            // finish the current activity itself.
            Account.Logout();
            Intent itnt = new Intent(activity, StartActivity.class);
            itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(itnt);
        } else if (url.startsWith("app://modal")) {
            if (url.startsWith("app://modal?true")) {
                activity.findViewById(R.id.btn_back).setEnabled(false);
            } else {
                activity.findViewById(R.id.btn_back).setEnabled(true);
            }
        } else if (url.startsWith("app://error?message=")) {
            String errmsg = URLDecoder.decode(url.substring(20));
            new AlertDialog.Builder(activity)
                    .setTitle("错误信息")
                    .setMessage(errmsg)
                    .setNegativeButton("好", null)
                    .show();
        } else if (url.startsWith("app://clear_history")) {
            webView.clearHistory();
        } else if (url.startsWith("app://idcard?")) {
            // The whole text after '?' is taken as the JavaScript callback name, as it is for the
            // camera, plan and scan branches.
            showIDCardReader(url.substring("app://idcard?".length()));
        } else if (url.startsWith("app://idcardreader?")) {
            showNewIDCardReader(url.substring("app://idcardreader?".length()));
        } else if (url.startsWith("app://camera?")) {
            showCamera(url.substring("app://camera?".length()));
        } else if (url.startsWith("app://select_plan?")) {
            showPlanSelector(url.substring("app://select_plan?".length()));
        } else if (url.startsWith("app://select_number?")) {
            // The full URL is passed because showNumberSelector locates the '?' itself.
            showNumberSelector(url);
        } else if (url.startsWith("app://select_address?")) {
            // the query passed on keeps its leading '?'
            showAddressSelector(url.substring("app://select_address".length()));
        } else if (url.startsWith("app://scan?")) {
            showScanner(url.substring("app://scan?".length()));
        } else if (url.startsWith("app://show_receipt?")) {
            // Only the query after the prefix is passed; showReceipts splits it into pairs itself.
            showReceipts(url.substring("app://show_receipt?".length()));
        } else if (url.startsWith("app://select_date?")) {
            selectDate(url.substring("app://select_date?".length()));
        } else if (url.startsWith("app://select_time?")) {
            selectTime(url.substring("app://select_time?".length()));
        } else if (url.startsWith("app://show_web?")) {
            // This branch and the ones below hand the whole URL to their handler, which pulls its
            // parameters out with QueryParams.
            showWeb(url);
        } else if (url.startsWith("app://createOrder")) {
            createOrder(url);
        } else if (url.startsWith("app://showAddressResources?")){
            showAddressResources(url);
        } else if (url.startsWith("app://showBillingOption?")) {
            showBillingOption(url);
        } else if (url.startsWith("app://showCompound?")) {
            showCompound(url);
        }
        return url.startsWith("app://");
    }
    /**
     * Reloads the page so it reflects what happened in the receipt viewer, but only when the
     * returned result code equals request_show_receipt; the request code itself is not checked.
     */
    public void onActivityResult(int requestCode,int resultCode,android.content.Intent data){
        if(resultCode==request_show_receipt){
            webView.reload();
        }
    }

    /**
     * Finishes the activity in every case. When the URL carries a query and a MainActivity
     * instance exists, it first switches that activity's tab using redirect and category; a key
     * missing from the query is passed as null.
     */
    public void onExit(String url) {
        Map<String, String> params = makeParams(url);
        // the phone UI (LiteActivity) has no MainActivity to redirect
        if (!params.isEmpty() && MainActivity.getInstance() != null) {
            MainActivity.getInstance().selectTab(params.get("redirect"),
                    params.get("category"));
        }
        activity.finish();
    }

    /**
     * Last list chosen in the compound dialog, kept across showCompound calls so the next dialog
     * opens with that selection; it starts as null.
     */
    List<Compound> selectedCompounds;

    /**
     * Opens the compound picker for the plan item named by selectedPlanItemID, where 0 means no
     * plan has been chosen yet and only a prompt is shown. On selection the list is stored and
     * sent to the callback as a JSON array of each compound's Raw object.
     */
    public void showCompound(String url) {
        final HashMap<String, String> params = new HashMap<>();
        QueryParams.extractFromString(url, params);
        if (params != null) {
            final int selectedPlanItemID = Integer.parseInt(params.get("selectedPlanItemID"));
            if (params != null && selectedPlanItemID == 0) {
                new AlertDialog.Builder(activity)
                        .setMessage("请先选择套餐")
                        .show();
            } else {
                CompoundSelectorDialog dlg = new CompoundSelectorDialog();
                dlg.setPlanItemID(selectedPlanItemID);
                dlg.setSelectedCompounds(selectedCompounds);
                dlg.setOnCompoundSelectedListener(new CompoundSelectorDialog.CompoundSelectedListener() {
                    @Override
                    public void onCompoundSelected(List<Compound> data) {
                        // The stored list is replaced even by a null result, but a null result
                        // sends nothing to the page.
                        selectedCompounds = data;
                        if (selectedCompounds != null) {
                            JSONArray jsarr = new JSONArray();
                            for (Compound compound : selectedCompounds) {
                                compound.flush();
                                jsarr.add(compound.Raw);
                            }
                            final String callback = params.get("callback");
                            webView.loadUrl(String.format("javascript:%s('%s')", callback, jsLiteral(JSON.toJSONString(jsarr))));
                        }
                    }
                });
                dlg.show(activity.getFragmentManager(), null);
            }
        }
    }

    /**
     * Reads callback from the query and opens a date picker preset to today. The chosen date is
     * sent as yyyy-MM-dd text; DatePicker months count from 0, so monthOfYear 0 becomes 01 and 11
     * becomes 12. The callback name is the raw, undecoded query value.
     */
    public void selectDate(String params) {
        final String[] args = params.split("&");
        HashMap<String, String> map = new HashMap<String, String>();
        for (String s : args) {
            String[] kv = s.split("=");
            if (kv.length >= 2)
                map.put(kv[0], kv[1]);
        }
        final String callback = map.get("callback");
        Calendar cale = Calendar.getInstance();
        DatePickerDialog dlg = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String dateString = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                webView.loadUrl(String.format("javascript:%s('%s')", callback, dateString));
            }
        }, cale.get(Calendar.YEAR), cale.get(Calendar.MONTH), cale.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    /**
     * Opens a 24-hour time picker preset to the current time and replies with HH:mm text, so hour
     * 9 and minute 5 become 09:05. The query is parsed the same way as in selectDate.
     */
    public void selectTime(String params) {
        String[] args = params.split("&");
        HashMap<String, String> map = new HashMap<>();
        for (String s : args) {
            String[] kv = s.split("=");
            if (kv.length >= 2)
                map.put(kv[0], kv[1]);
        }
        final String callback = map.get("callback");
        Calendar cale = Calendar.getInstance();
        TimePickerDialog dlg = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String timeString = String.format("%02d:%02d", hourOfDay, minute);
                webView.loadUrl(String.format("javascript:%s('%s')", callback, timeString));
            }
        }, cale.get(Calendar.HOUR_OF_DAY), cale.get(Calendar.MINUTE), true);
        dlg.show();
    }

    /**
     * Expects json, a URL-encoded receipt set, and DisplayIndex in the query; builds an
     * OrderInfo.ReceiptSet and opens the document viewer for a result so onActivityResult can
     * reload the page afterwards. Any exception while parsing or starting the activity is caught
     * and nothing is shown.
     */
    public void showReceipts(String params) {
        try {
            String[] args = params.split("&");
            HashMap<String, String> map = new HashMap<>();
            for (String s : args) {
                String[] kv = s.split("=");
                map.put(kv[0], kv[1]);
            }
            // Only the json value is URL-decoded; keys and DisplayIndex are used exactly as they
            // appear in the query.
            String jsonStr = URLDecoder.decode(map.get("json"));
            OrderInfo.ReceiptSet rcpset = new OrderInfo.ReceiptSet(JSON.parseObject(jsonStr));
            rcpset.DisplayIndex = Integer.parseInt(map.get("DisplayIndex"));
            Intent itnt = new Intent(activity, DocumentViewerActivity.class);
            itnt.putExtra("data", rcpset);
            activity.startActivityForResult(itnt,request_show_receipt);
        } catch (Exception err) {
        }
    }

    /**
     * The scanned text is sent as a plain escaped string, not as JSON.
     */
    public void showScanner(String callback) {
        final String jsfunc = callback;
        new BarcodeScannerDialog(new BarcodeScannerDialog.OnScanResultListener() {
            @Override
            public void onScanResult(String result) {
                // escape the scanned text so it stays inside the JS string literal
                String escaped = jsLiteral(result);
                webView.loadUrl(String.format("javascript:%s('%s')", jsfunc, escaped));
            }
        }).show(activity.getFragmentManager(), null);
    }

    /**
     * Accepts either ?callback=f&city=..&area=..&keywords=.. or the bare form ?f, where the text
     * after the '?' is the callback name. City, area and keywords prime the dialog's preferred
     * city, sub-area and search text, with -1 and null standing for no preference.
     */
    public void showAddressSelector(String query) {

        String p_callback = null;
        int p_city = -1, p_area = -1;
        String p_keywords = null;
        final HashMap<String, String> params = new HashMap<String, String>();
        QueryParams.extractFromString(query, params);
        if (!params.isEmpty()) {
            p_callback = params.get("callback");
            // The three parses run in order and stop at the first failure, so a missing city
            // leaves area at -1 and keywords null even when those were given, while a missing
            // keywords value leaves only keywords null.
            try {
                p_city = Integer.parseInt(params.get("city"));
                p_area = Integer.parseInt(params.get("area"));
                p_keywords = URLDecoder.decode(params.get("keywords"));
            } catch (Exception error) {
                //ignore any error.
            }
        } else {
            // In the bare form the query still starts with '?', so substring(1) drops it to leave
            // the callback name.
            p_callback = query.substring(1);
        }
        final String callback = p_callback;
        final int city = p_city;
        final int area = p_area;

        AddressListDialog dlg = new AddressListDialog(new AddressListDialog.Listener() {
            @Override
            public void onAddressSelected(Address.Area city, Address.Area area, Address address, String keywords) {
                // The reply is one JSON object holding the raw City, Area and Address objects and
                // the keywords used in the dialog.
                JSONObject jsobj = new JSONObject();
                jsobj.put("City", city.Raw);
                jsobj.put("Area", area.Raw);
                jsobj.put("Address", address.Raw);
                jsobj.put("Keywords", keywords);
                webView.loadUrl(String.format("javascript:%s('%s')", callback, jsLiteral(JSON.toJSONString(jsobj))));
            }
        });
        dlg.setPreferredArea(city);
        dlg.setPreferredSubArea(area);
        dlg.setPreferredKeywords(p_keywords);
        dlg.show(activity.getFragmentManager(), null);
    }

    /**
     * NetType picks the number list type, defaulting to 1 when it is absent or not a number.
     * Selected numbers are sent as a JSON array of their raw objects, and a null selection sends
     * nothing.
     */
    public void showNumberSelector(String query) {
        int type = 1;//默认
        boolean isMainNumber = false;
        Map<String,String> params = new HashMap<String,String>();
        QueryParams.extractFromString(query,params);
        // app://select_number?callback=f&NetType=n, or app://select_number?f
        final String callback = params.isEmpty() ? query.substring(query.indexOf('?') + 1) : params.get("callback");
        try{
            // Boolean.parseBoolean gives false for null or any text other than true, ignoring
            // case, so only the NetType parse can throw here and leave type at 1.
            isMainNumber=Boolean.parseBoolean(params.get("MainNumber"));
            type = Integer.parseInt(params.get("NetType"));
        }catch (Exception err){
        }
        new NumberListDialog(type, new NumberListDialog.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(List<NumberInfo> selectedNumbers) {
                if (selectedNumbers != null) {
                    JSONArray jsarr = new JSONArray();
                    for (NumberInfo numberInfo : selectedNumbers) {
                        jsarr.add(numberInfo.Raw);
                    }
                    webView.loadUrl(String.format("javascript:%s('%s')", callback, jsLiteral(JSON.toJSONString(jsarr))));
                }
            }
        }).show(activity.getFragmentManager(), null);
    }

    /**
     * The reply object holds the plan and the chosen item under plan and item, serialized by
     * fastjson from the objects themselves; a null item sends nothing.
     */
    public void showPlanSelector(String callback) {
        final String jsCallback = callback;
        PlanListDialog dlg = new PlanListDialog(new PlanListDialog.OnPlanAndItemSelectedListener() {
            @Override
            public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item) {
                if (item != null) {
                    JSONObject jsobj = new JSONObject();
                    jsobj.put("plan", plan);
                    jsobj.put("item", item);
                    jsobj.remove("Description");
                    webView.loadUrl(String.format("javascript:%s('%s')", jsCallback, jsLiteral(JSON.toJSONString(jsobj))));
                }
            }
        });
        dlg.show(activity.getFragmentManager(), null);
    }

    /**
     * Compresses the captured bitmap as JPEG at Constants.JPEGCompressQuality and uploads it
     * through Server.upload, with a loading dialog up until the upload answers. On success the
     * server's JSON response is passed to the callback; on failure an alert is shown and the page
     * gets no reply.
     */
    public void showCamera(String callback) {
        final String jsCallback = callback;
        new CameraDialog(new CameraDialog.Listener() {
            @Override
            public void onResult(Bitmap img) {
                final LoadingDialog dlg = new LoadingDialog();
                dlg.show(activity.getFragmentManager(), null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, baos);
                Server.upload(baos.toByteArray(), "myfile", "myfile.jpg", "image/jpeg", new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(Boolean succeed, String message, JSONObject data) {
                        dlg.dismiss();
                        if (!succeed) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("操作失败")
                                    .setMessage("未能上传图片")
                                    .setNegativeButton("关闭", null)
                                    .show();
                        } else {
                            // JSON.toJSON returns an object whose string form is the JSON text,
                            // and jsLiteral takes that text through String.valueOf before escaping
                            // it.
                            webView.loadUrl(String.format("javascript:%s('%s')", jsCallback, jsLiteral(JSON.toJSON(data))));
                        }
                    }
                });
            }
        }).show(activity.getFragmentManager(), null);
    }

    /**
     * Reads an ID card through the list dialog and sends the card fields, without photo, to the
     * callback as JSON. When IDCardImage yields both a front and a back image, the front is
     * uploaded first and the back only after the front succeeds, and the reply adds both upload
     * responses as imageIDCardFrontUrl and imageIDCardBackUrl. A failed upload shows an alert and
     * sends nothing, as does a null card.
     */
    public void showIDCardReader(String callback) {
        final String jsCallback = callback;
        IDCardReadingInterface readingCallback = new IDCardReadingInterface() {
            @Override
            public void onReadResult(final IDCardInfo cardInfo) {
                if (cardInfo != null) {
                    IDCardImage img = IDCardImage.create(activity, cardInfo);
                    // Without a usable front and back image the card text is sent at once, with no
                    // upload.
                    if (img == null || img.getFront() == null || img.getBack() == null) {
                        Map<String, Object> map = cardInfo.toHashMap();
                        map.remove("photo");
                        String result = JSON.toJSONString(map);
                        webView.loadUrl(String.format("javascript:%s('%s')", jsCallback, jsLiteral(result)));
                    } else {
                        // One loading dialog stays up across both uploads and is dismissed on
                        // every exit path from them.
                        final LoadingDialog dlg = new LoadingDialog();
                        dlg.show(activity.getFragmentManager(), null);
                        byte[] imgFront = img.compressFront();
                        Server.upload(imgFront, "myfile", "myfile.jpg", "image/jpeg",
                                new ResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(Boolean succeed, String message, final JSONObject urlFront) {
                                        if (!succeed) {
                                            // dismissAllowingStateLoss is used because dismiss
                                            // throws when the activity state has already been
                                            // saved by the time the upload returns.
                                            dlg.dismissAllowingStateLoss();
                                            new AlertDialog.Builder(activity)
                                                    .setTitle("操作失败")
                                                    .setMessage("未能上传图片")
                                                    .setNegativeButton("关闭", null)
                                                    .show();
                                        } else {
                                            // Nested in the front's callback so the two uploads
                                            // never run at once and the back is skipped when the
                                            // front fails.
                                            byte[] imgBack = img.compressBack();
                                            Server.upload(imgBack, "myfile", "myfile.jpg", "image/jpeg",
                                                    new ResultCallback<JSONObject>() {
                                                        @Override
                                                        public void onResult(Boolean succeed, String message, JSONObject urlBack) {
                                                            if (!succeed) {
                                                                dlg.dismiss();
                                                                new AlertDialog.Builder(activity)
                                                                        .setTitle("操作失败")
                                                                        .setMessage("未能上传图片")
                                                                        .setNegativeButton("关闭", null)
                                                                        .show();
                                                            } else {
                                                                dlg.dismiss();
                                                                Map<String, Object> map = cardInfo.toHashMap();
                                                                map.remove("photo");
                                                                // The stored values are the upload response objects
                                                                // themselves, not plain URL strings.
                                                                map.put("imageIDCardFrontUrl", urlFront);
                                                                map.put("imageIDCardBackUrl", urlBack);
                                                                String result = JSON.toJSONString(map);
                                                                webView.loadUrl(String.format("javascript:%s('%s')", jsCallback, jsLiteral(result)));

                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                    }
                }
            }
        };
        DialogFragment dlg = new IDCardListDialog(readingCallback);
        dlg.show(activity.getFragmentManager(), null);
    }


    /**
     * Same flow and reply format as showIDCardReader, but the card is read through
     * IDCardReaderDialog; a change to the reply format has to be made in both methods.
     */
    public void showNewIDCardReader(String callback) {
        final String jsCallback = callback;
        IDCardReadingInterface readingCallback = new IDCardReadingInterface() {
            @Override
            public void onReadResult(final IDCardInfo cardInfo) {
                if (cardInfo != null) {
                    IDCardImage img = IDCardImage.create(activity, cardInfo);
                    if (img == null || img.getFront() == null || img.getBack() == null) {
                        Map<String, Object> map = cardInfo.toHashMap();
                        map.remove("photo");
                        String result = JSON.toJSONString(map);
                        webView.loadUrl(String.format("javascript:%s('%s')", jsCallback, jsLiteral(result)));
                    } else {
                        final LoadingDialog dlg = new LoadingDialog();
                        dlg.show(activity.getFragmentManager(), null);
                        byte[] imgFront = img.compressFront();
                        Server.upload(imgFront, "myfile", "myfile.jpg", "image/jpeg",
                                new ResultCallback<JSONObject>() {
                                    @Override
                                    public void onResult(Boolean succeed, String message, final JSONObject urlFront) {
                                        if (!succeed) {
                                            dlg.dismissAllowingStateLoss();
                                            new AlertDialog.Builder(activity)
                                                    .setTitle("操作失败")
                                                    .setMessage("未能上传图片")
                                                    .setNegativeButton("关闭", null)
                                                    .show();
                                        } else {
                                            byte[] imgBack = img.compressBack();
                                            Server.upload(imgBack, "myfile", "myfile.jpg", "image/jpeg",
                                                    new ResultCallback<JSONObject>() {
                                                        @Override
                                                        public void onResult(Boolean succeed, String message, JSONObject urlBack) {
                                                            if (!succeed) {
                                                                dlg.dismiss();
                                                                new AlertDialog.Builder(activity)
                                                                        .setTitle("操作失败")
                                                                        .setMessage("未能上传图片")
                                                                        .setNegativeButton("关闭", null)
                                                                        .show();
                                                            } else {
                                                                dlg.dismiss();
                                                                Map<String, Object> map = cardInfo.toHashMap();
                                                                map.remove("photo");
                                                                map.put("imageIDCardFrontUrl", urlFront);
                                                                map.put("imageIDCardBackUrl", urlBack);
                                                                String result = JSON.toJSONString(map);
                                                                webView.loadUrl(String.format("javascript:%s('%s')", jsCallback, jsLiteral(result)));
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                });
                    }
                }
            }
        };
        DialogFragment dlg = new IDCardReaderDialog(readingCallback);
        dlg.show(activity.getFragmentManager(), null);
    }

    /**
     * Reads areaID, siteID and addressID from the URL as integers and opens the resource dialog
     * for that address; nothing is sent back to the page.
     */
    private void showAddressResources(String url){
        Map<String,String> params=new HashMap<>();
        QueryParams.extractFromString(url,params);
        int areaID=Integer.parseInt(params.get("areaID"));
        int siteID=Integer.parseInt(params.get("siteID"));
        int addressID=Integer.parseInt(params.get("addressID"));
        AddressResourceDialog dlg=new AddressResourceDialog(areaID,siteID,addressID);
        dlg.show(activity.getFragmentManager(),null);
    }

    /**
     * Shows web content in a dialog, preferring data over url when data is present. Each value is
     * URL-decoded on its own, and a decode failure, including a missing key, leaves that value
     * null without affecting the other.
     */
    void showWeb(String query) {
        Map<String, String> params = new HashMap<String, String>();
        QueryParams.extractFromString(query, params);
        String url = null, data = null;
        try {
            url = URLDecoder.decode(params.get("url"));
        } catch (Exception err) {
        }
        try {
            data = URLDecoder.decode(params.get("data"));
        } catch (Exception err) {
        }
        WebContentDialog dlg = new WebContentDialog();
        if (data != null)
            dlg.setData(data);
        else
            dlg.setUrl(url);
        dlg.show(activity.getFragmentManager(), null);
    }

    /**
     * Needs userType as an integer and crmInfo as URL-encoded JSON object text, both handed to
     * ActionActivity as extras. Any failure, such as a missing key or crmInfo that is not a JSON
     * object, is caught and the order screen is not opened.
     */
    void createOrder(String query) {
        Map<String, String> params = new HashMap<String, String>();

        QueryParams.extractFromString(query, params);
        try {
            int userType = Integer.parseInt(params.get("userType"));
            String crmInfoStr = URLDecoder.decode(params.get("crmInfo"));
            // The cast fails, and is caught below, when crmInfo parses to an array or a plain
            // value.
            JSONObject jsobj = (JSONObject) JSON.parse(crmInfoStr);
            CRMInfo crmInfo = new CRMInfo(jsobj);
            Intent itnt = new Intent(activity, ActionActivity.class);
            itnt.putExtra("crmInfo", crmInfo);
            itnt.putExtra("userType", userType);
            activity.startActivity(itnt);
        } catch (Exception err) {
        }
    }

    /**
     * Requires a nonzero selectedPlanItemID; 0 prompts the user to choose a plan first. Otherwise
     * it loads billing options for that plan item and the current account's company, then hands
     * the list and the parsed query to onBillingOptionsLoadded, which reads the callback name from
     * it. Parse errors are caught and nothing is shown.
     */
    public void showBillingOption(String url) {
        Map<String, String> params = new HashMap<String, String>();
        QueryParams.extractFromString(url, params);
        try {
            int selectedPlanItemID = Integer.parseInt(params.get("selectedPlanItemID"));
            if (selectedPlanItemID == 0) {
                new AlertDialog.Builder(activity)
                        .setMessage("请先选择套餐")
                        .setNegativeButton("好", null)
                        .show();
            } else {
                BillingOption.list(selectedPlanItemID,
                        Account.getCurrentAccount().CompanyID,
                        new ResultCallback<List<BillingOption>>() {
                            @Override
                            public void onResult(Boolean succeed, String message, List<BillingOption> data) {
                                if (succeed) {
                                    onBillingOptionsLoadded(data, params);
                                } else {
                                    // A failure without a server message falls back to a fixed
                                    // no-plans text.
                                    String errorText = message == null ? "没有可用的支付计划" : message;
                                    new AlertDialog.Builder(activity)
                                            .setMessage(errorText)
                                            .show();
                                }
                            }
                        });
            }
        } catch (Exception err) {
        }

    }

    /**
     * Shows the options as an alert list and sends the tapped one to the callback as an object
     * whose billingOption key holds its raw data. A null or empty list shows a message instead and
     * sends nothing.
     */
    private void onBillingOptionsLoadded(final List<BillingOption> options, final Map<String, String> params) {
        if (options != null && options.size() > 0) {
            ListAdapter alertListAdapter = new BaseAdapter() {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    // A new row is inflated on every call rather than reusing the given view; each
                    // row shows the option name and a button that opens the option's description
                    // in a MessageDialog.
                    final BillingOption option = options.get(position);
                    boolean isUsingPadUI = activity.getResources().getBoolean(R.bool.use_pad_ui);
                    View itemView;
                    if (isUsingPadUI) {
                        itemView = LayoutInflater.from(activity).inflate(R.layout.view_text_with_question_button, null);
                    } else {
                        itemView = LayoutInflater.from(activity).inflate(R.layout.view_text_with_question_button, null);
                    }
                    itemView.findViewById(R.id.btn_description).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialog dlg = new MessageDialog(option.Name, option.Description);
                            dlg.show(activity.getFragmentManager(), null);
                        }
                    });
                    TextView textContent = (TextView) itemView.findViewById(R.id.text_content);
                    textContent.setText(option.Name);
                    return itemView;
                }

                @Override
                public long getItemId(int position) {
                    // Row IDs are the options' own ID values.
                    return options.get(position).ID;
                }

                @Override
                public Object getItem(int position) {
                    return options;
                }

                @Override
                public int getCount() {
                    return options.size();
                }
            };
            new AlertDialog.Builder(activity)
                    .setAdapter(alertListAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's position, the same index the adapter uses
                            // into options.
                            BillingOption option = options.get(which);
                            if (params != null && option != null) {
                                JSONObject jsobj = new JSONObject();
                                jsobj.put("billingOption", option.raw);
                                String callback = params.get("callback");
                                webView.loadUrl(String.format("javascript:%s('%s')", callback, jsLiteral(JSON.toJSONString(jsobj))));
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage("没有可选的支付计划")
                    .setNegativeButton("好", null)
                    .show();
        }
    }
}
