package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.common.QueryParams;
import com.zalvafen.isalehall.common.WebAppUrlProcessor;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.CRMInfo;
import com.zalvafen.isalehall.net.NumberInfo;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;
import com.zalvafen.isalehall.ui.dlg.AddressResourceDialog;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReadingInterface;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;
import com.zalvafen.isalehall.ui.dlg.WebJavascriptInterface;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ResultCallback;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

    WebView webView;
    TextView textTitle;
    EditText editDebug;
    View progressView;
    View cover;
    /**
     * Counts taps on the cover during a load. Page start and page finish reset it, so the hint
     * after seven taps counts only taps made within one load.
     */
    int coverClickCount;
    /**
     * Null unless the intent carries a "title" extra. It is shown at start and again whenever a
     * finished page has no usable title of its own.
     */
    String defaultTitle;
    /**
     * True between onResume and onPause. The loading dialog is only created while this is set, so
     * no dialog fragment is shown for a load that starts in the background.
     */
    boolean isActive = false;
    WebAppUrlProcessor urlProcessor;

    /**
     * The request code used when receipts are opened in DocumentViewerActivity.
     */
    private static final int request_show_receipt = 1001;

    View.OnClickListener onReloadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.reload();
        }
    };

    View.OnClickListener onCoverClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            coverClickCount++;
            // The seventh tap shows the hint and sets the count back to zero, so further taps need
            // another seven before it appears again.
            if (coverClickCount >= 7) {
                coverClickCount = 0;
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage("加载过程中请耐心等候，不要乱戳屏幕。实在太慢的话请检查下你的网络。")
                        .setCancelable(false)
                        .setPositiveButton("我知道了", null)
                        .show();
            }
        }
    };

    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps back through the page history first, and only closes the screen once there is
            // nothing left to go back to.
            if (webView.canGoBack())
                webView.goBack();
            else
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the app start to the push SDK and saves the server cookies before any layout or
        // page load happens.
        PushAgent.getInstance(this).onAppStart();
        Server.saveCookies(this);
        setContentView(R.layout.act_web);
        findViewById(R.id.btn_back).setOnClickListener(onBackClick);
        webView = (WebView) findViewById(R.id.webview);
        textTitle = (TextView) findViewById(R.id.text_title);
        editDebug = (EditText) findViewById(R.id.edit_debug);
        progressView = findViewById(R.id.progress_loading);
        cover = findViewById(R.id.cover);
        // Runs before either load below, so the JavaScript setting, the "app" bridge and both
        // clients already apply to the first page.
        setupWebView();
        cover.setOnClickListener(onCoverClick);
        findViewById(R.id.btn_reload).setOnClickListener(onReloadClick);
        Intent itnt = getIntent();
        // Inline HTML wins when the intent has both "data" and "url". Only the url path sends the
        // extra header.
        if (itnt.hasExtra("data"))
            webView.loadData(itnt.getStringExtra("data"), "text/html", "UTF-8");
        else if (itnt.hasExtra("url")) {
            // The "source" header goes only with this first request. Later navigations and reloads
            // made by the WebView do not carry it.
            Map<String, String> header = new HashMap<>();
            header.put("source", "ct_isale");
            webView.loadUrl(itnt.getStringExtra("url"), header);
        }
        if (itnt.hasExtra("title"))
            defaultTitle = itnt.getStringExtra("title");
        textTitle.setText(defaultTitle);
        // The banner stays visible unless the intent explicitly sets "hideBanner" to true.
        if (itnt.getBooleanExtra("hideBanner", false))
            findViewById(R.id.group_banner).setVisibility(View.GONE);
    }

    /**
     * Writes nothing outside developer mode. In developer mode each entry is appended as
     * "[category] content" on its own line in the debug box, which onResume shows only in that
     * mode.
     */
    void LogDev(String category, String content) {
        if (Constants.isDevMode)
            editDebug.append("[" + category + "] " + content + "\n");
    }

    // The activity's own app:// handling; the page's commands go through WebAppUrlProcessor, its fuller copy.
    // Returns true for any app:// url.
    boolean dealUrl(String url) {
        if (url.startsWith("app://back")) {
            if (webView.canGoBack())
                webView.goBack();
            else
                finish();
        } else if (url.startsWith("app://exit")) {
            onExit(url);
        } else if (url.startsWith("app://logout")) {
            Account.Logout();
            Intent itnt = new Intent(this, StartActivity.class);
            itnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(itnt);
        } else if (url.startsWith("app://modal")) {
            if (url.startsWith("app://modal?true")) {
                findViewById(R.id.btn_back).setEnabled(false);
            } else
                findViewById(R.id.btn_back).setEnabled(true);
        } else if (url.startsWith("app://error?message=")) {
            String errmsg = URLDecoder.decode(url.substring(20));
            new AlertDialog.Builder(this)
                    .setTitle("错误信息")
                    .setMessage(errmsg)
                    .setNegativeButton("好", null)
                    .show();
        } else if (url.startsWith("app://clear_history")) {
            webView.clearHistory();
        } else if (url.startsWith("app://idcard?")) {
            showIDCardReader(url.substring(13));
        } else if (url.startsWith("app://camera?")) {
            showCamera(url.substring(13));
        } else if (url.startsWith("app://select_plan?")) {
            showPlanSelector(url.substring(18));
        } else if (url.startsWith("app://select_number?")) {
            showNumberSelector(url.substring(20));
        } else if (url.startsWith("app://select_address?")) {
            showAddressSelector(url.substring(20));
        } else if (url.startsWith("app://scan?")) {
            showScanner(url.substring(11));
        } else if (url.startsWith("app://show_receipt?")) {
            showReceipts(url.substring(19));
        } else if (url.startsWith("app://select_date?")) {
            selectDate(url.substring(18));
        } else if (url.startsWith("app://select_time?")) {
            selectTime(url.substring(18));
        } else if (url.startsWith("app://show_web?")) {
            // These last three handlers receive the whole url and pull their parameters out of it
            // with QueryParams.
            showWeb(url);
        } else if (url.startsWith("app://createOrder")) {
            createOrder(url);
        } else if (url.startsWith("app://showAddressResources?")) {
            showAddressResources(url);
        }
        return url.startsWith("app://");
    }

    /**
     * Caching is turned off, so every load and reload asks the server again.
     */
    void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebJavascriptInterface jsInterface = new WebJavascriptInterface(this);
        jsInterface.setOnRequestDismissListener(new WebJavascriptInterface.RequestDismissListener() {
            @Override
            public void onRequestDismiss(String result) {
                // A dismiss request from the script hands its result to the caller as the "data"
                // extra with RESULT_OK, then closes the screen.
                Intent itnt = new Intent();
                itnt.putExtra("data", result);
                setResult(RESULT_OK, itnt);
                finish();
            }
        });
        jsInterface.setOnRequestLoadUrlListener(new WebJavascriptInterface.RequestLoadUrlListener() {
            @Override
            public void onRequestLoadUrl(String url) {
                webView.loadUrl(url);
            }
        });
        // The bridge object is exposed to the page's JavaScript under the name "app".
        webView.addJavascriptInterface(jsInterface, "app");
        urlProcessor = new WebAppUrlProcessor(this, webView);
        webView.setWebViewClient(new WebViewClient() {
            // Holds the loading dialog that is currently shown. A second page start before the
            // first page finishes reuses it instead of stacking another one.
            LoadingDialog dlgLoading = null;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links ending in ".pdf" open in PDFViewerActivity rather than in this WebView,
                // and returning true stops the WebView from loading them itself.
                if (url.endsWith(".pdf")) {
                    Intent itnt = new Intent(WebActivity.this, PDFViewerActivity.class);
                    itnt.putExtra("url", url);
                    startActivity(itnt);
                    return true;
                } else {
                    if (urlProcessor.dealUrl(url)) {
                        LogDev("override", url);
                        return true;
                    } else {
                        // The page's script reaches the app bridge, so links and redirects load here only
                        // within the server's origin or that of the page the screen was opened with.
                        return WebContentDialog.leavesOrigin(url, getIntent().getStringExtra("url"));
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WebView page started", url);
                LogDev("page start", url);
                if (urlProcessor.dealUrl(url))
                    return;
                if (dlgLoading == null && isActive) {
                    dlgLoading = new LoadingDialog();
                    dlgLoading.show(getFragmentManager(), null);
                }
                // The cover is made visible for the whole load and catches taps until
                // onPageFinished hides it again.
                cover.setVisibility(View.VISIBLE);
                coverClickCount = 0;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses and clears the dialog, so the next page start can create a fresh one.
                if (dlgLoading != null) {
                    dlgLoading.dismiss();
                    dlgLoading = null;
                }
                cover.setVisibility(View.GONE);
                coverClickCount = 0;

                Log.d("WebView page finished", url);
                LogDev("page finish", url);

                String webTitle = webView.getTitle();
                // Falls back to the intent's title when the page has no title or the WebView
                // reports the url itself as the title.
                if (webTitle == null || webTitle.length() == 0 || webTitle.equals(url))
                    textTitle.setText(defaultTitle);
                else
                    textTitle.setText(webView.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (description != null)
                    LogDev("error", description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base WebViewClient cancels the load on an SSL error, so the error is only
                // added to the debug log here.
                super.onReceivedSslError(view, handler, error);
                if (error != null)
                    LogDev("ssl error", error.toString());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The strip's width follows progress as a share of the WebView's width. For
                // example, 45 on a 1080 px view gives 486 px. At 100 the strip is hidden.
                if (newProgress == 100) {
                    progressView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp = progressView.getLayoutParams();
                    lp.width = (int) (webView.getWidth() * (newProgress / 100.0f));
                    progressView.setLayoutParams(lp);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("js console message", consoleMessage.message());
                LogDev("console", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onCloseWindow(WebView window) {
                // A script that closes its window closes the whole screen.
                super.onCloseWindow(window);
                finish();
            }
        });
    }

    private static String escapeJsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '-' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Reads name=value pairs after the first "?". A pair without a value is skipped ("a=" splits
     * to a single element), and a value that contains another "=" is cut there: "a=b=c" stores
     * a→b. Values are not URL-decoded. A url without "?", or one whose "?" is at index 0, gives an
     * empty map.
     */
    Map<String, String> makeParams(String url) {
        Map<String, String> map = new HashMap<>();
        int i = url.indexOf("?");
        if (i > 0) {
            String[] pairs = url.substring(i + 1).split("&");
            for (String s : pairs) {
                String[] kv = s.split("=");
                if (kv.length < 2)
                    continue;
                map.put(kv[0], kv[1]);
            }
            return map;
        }
        return map;
    }

    public void onExit(String url) {
        Map<String, String> params = makeParams(url);

        // With any parameters present, MainActivity switches tab using "redirect" and "category",
        // which may be null if only one of them was given. The screen closes either way.
        if (!params.isEmpty()) {
            MainActivity.getInstance().selectTab(params.get("redirect"), params.get("category"));
        }

        finish();
    }

    public void selectDate(String params) {
        // Pairs without a value are skipped. The callback is whatever name the page put after
        // callback=.
        String[] pairs = params.split("&");
        HashMap<String, String> map = new HashMap<>();
        for (String p : pairs) {
            String[] kv = p.split("=");
            if (kv.length >= 2)
                map.put(kv[0], kv[1]);
        }
        final String callback = map.get("callback");
        Calendar cale = Calendar.getInstance();
        // The picker opens on today's date.
        DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months count from zero, hence the +1. Month index 2 is written as 03,
                // giving a yyyy-MM-dd text.
                webView.loadUrl(String.format("javascript:%s('%04d-%02d-%02d')", callback, year, monthOfYear + 1, dayOfMonth));
            }
        }, cale.get(Calendar.YEAR), cale.get(Calendar.MONTH), cale.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    public void selectTime(String params) {
        String[] pairs = params.split("&");
        HashMap<String, String> map = new HashMap<>();
        for (String p : pairs) {
            String[] kv = p.split("=");
            if (kv.length >= 2)
                map.put(kv[0], kv[1]);
        }
        final String callback = map.get("callback");
        Calendar cale = Calendar.getInstance();
        // The final true selects 24-hour mode. The result is zero-padded, so 9 h 5 min becomes
        // '09:05'.
        TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                webView.loadUrl(String.format("javascript:%s('%02d:%02d')", callback, hourOfDay, minute));
            }
        }, cale.get(Calendar.HOUR_OF_DAY), cale.get(Calendar.MINUTE), true);
        dlg.show();
    }

    public void showReceipts(String params) {
        try {
            // Expects a URL-encoded "json" receipt set and a numeric "DisplayIndex". Any failure,
            // such as a missing pair, bad JSON or a non-numeric index, ends silently without
            // opening the viewer.
            String[] pairs = params.split("&");
            HashMap<String, String> map = new HashMap<>();
            for (String p : pairs) {
                String[] kv = p.split("=");
                map.put(kv[0], kv[1]);
            }
            String jsonStr = URLDecoder.decode(map.get("json"));
            OrderInfo.ReceiptSet rcpset = new OrderInfo.ReceiptSet(JSON.parseObject(jsonStr));
            rcpset.DisplayIndex = Integer.parseInt(map.get("DisplayIndex"));
            Intent itnt = new Intent(this, DocumentViewerActivity.class);
            itnt.putExtra("data", rcpset);
            // Started for a result with request code 1001, which onActivityResult compares when
            // the viewer returns.
            startActivityForResult(itnt, request_show_receipt);
        } catch (Exception e) {
        }
    }

    public void showScanner(String callback) {
        new BarcodeScannerDialog(new BarcodeScannerDialog.OnScanResultListener() {
            @Override
            public void onScanResult(String result) {
                webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(result)));
            }
        }).show(getFragmentManager(), null);
    }

    public void showAddressSelector(String query) {
        HashMap<String, String> params = new HashMap<>();
        QueryParams.extractFromString(query, params);
        final String callback;
        int city = -1, area = -1;
        String keywords = null;
        // With no parameters the query is taken as "?name", and the leading "?" is dropped to get
        // the callback name.
        if (!params.isEmpty()) {
            callback = params.get("callback");
            // The three values are parsed in order inside one try, so if one fails, that value and
            // the ones after it keep their defaults of -1, -1 and null.
            try {
                city = Integer.parseInt(params.get("city"));
                area = Integer.parseInt(params.get("area"));
                keywords = URLDecoder.decode(params.get("keywords"));
            } catch (Exception e) {
            }
        } else {
            callback = query.substring(1);
        }
        AddressListDialog dlg = new AddressListDialog(new AddressListDialog.Listener() {
            @Override
            public void onAddressSelected(Address.Area city, Address.Area area, Address address, String keywords) {
                // Sends the raw JSON of the chosen city, area and address, plus the keywords used,
                // back to the page as one JSON object.
                JSONObject jsobj = new JSONObject();
                jsobj.put("City", city.Raw);
                jsobj.put("Area", area.Raw);
                jsobj.put("Address", address.Raw);
                jsobj.put("Keywords", keywords);
                webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(JSON.toJSONString(jsobj))));
            }
        });
        dlg.setPreferredArea(city);
        dlg.setPreferredSubArea(area);
        dlg.setPreferredKeywords(keywords);
        dlg.show(getFragmentManager(), null);
    }

    public void showNumberSelector(String query) {
        final String callback;
        int type = 1;
        // A query without "=" is just the callback name, and the network type stays 1. A missing
        // or non-numeric NetType also leaves it at 1.
        if (query.indexOf('=') == -1) {
            callback = query;
        } else {
            Map<String, String> params = new HashMap<>();
            QueryParams.extractFromString(query, params);
            callback = params.get("callback");
            try {
                type = Integer.parseInt(params.get("NetType"));
            } catch (Exception e) {
            }
        }
        new NumberListDialog(type, new NumberListDialog.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(List<NumberInfo> selectedNumbers) {
                // A null list means nothing was chosen, and the page is not called back. Otherwise
                // the raw JSON of each selected number goes back in selection order as a JSON
                // array.
                if (selectedNumbers == null)
                    return;
                JSONArray jsarr = new JSONArray();
                for (NumberInfo numberInfo : selectedNumbers) {
                    jsarr.add(numberInfo.Raw);
                }
                webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(JSON.toJSONString(jsarr))));
            }
        }).show(getFragmentManager(), null);
    }

    public void showPlanSelector(String callback) {
        PlanListDialog dlg = new PlanListDialog(new PlanListDialog.OnPlanAndItemSelectedListener() {
            @Override
            public void onPlanAndItemSelected(PlanInfo plan, PlanInfo.Item item) {
                // The page is only called back when an item was chosen. It receives an object
                // whose "item" key holds the item.
                if (item != null) {
                    JSONObject jsobj = new JSONObject();
                    jsobj.put("item", item);
                    jsobj.remove("Description");
                    webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(JSON.toJSONString(jsobj))));
                }
            }
        });
        dlg.show(getFragmentManager(), null);
    }

    public void showCamera(String callback) {
        new CameraDialog(new CameraDialog.Listener() {
            @Override
            public void onResult(Bitmap img) {
                // The loading dialog stays up until the server answers the upload.
                final LoadingDialog dlg = new LoadingDialog();
                dlg.show(getFragmentManager(), null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The photo is sent as a JPEG at the quality set in Constants, in the form field
                // "myfile". On success the server's JSON reply is passed to the callback, and on
                // failure an alert is shown and the page gets nothing.
                img.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, baos);
                Server.upload(baos.toByteArray(), "myfile", "myfile.jpg", "image/jpeg", new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(Boolean succeed, String message, JSONObject data) {
                        dlg.dismiss();
                        if (succeed) {
                            webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(JSON.toJSON(data))));
                        } else {
                            new AlertDialog.Builder(WebActivity.this)
                                    .setTitle("操作失败")
                                    .setMessage("未能上传图片")
                                    .setNegativeButton("关闭", null)
                                    .show();
                        }
                    }
                });
            }
        }).show(getFragmentManager(), null);
    }

    public void showIDCardReader(String callback) {
        IDCardReadingInterface readingCallback = new IDCardReadingInterface() {
            @Override
            public void onReadResult(final IDCardInfo cardInfo) {
                // A failed read returns null, and the page is not called back.
                if (cardInfo == null)
                    return;

                final IDCardImage img = IDCardImage.create(WebActivity.this, cardInfo);
                // If either side image could not be built, the card fields go to the page right
                // away, without the photo and without image urls.
                if (img == null || img.getFront() == null || img.getBack() == null) {
                    Map<String, Object> map = cardInfo.toHashMap();
                    map.remove("photo");
                    String result = JSON.toJSONString(map);
                    webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(result)));
                    return;
                }

                final LoadingDialog dlg = new LoadingDialog();
                dlg.show(getFragmentManager(), null);
                // The front image is uploaded first. The back upload starts only after the front
                // succeeds, and a failure at either step dismisses the dialog and shows the same
                // alert.
                Server.upload(img.compressFront(), "myfile", "myfile.jpg", "image/jpeg", new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(Boolean succeed, String message, final JSONObject urlFront) {
                        if (!succeed) {
                            dlg.dismiss();
                            new AlertDialog.Builder(WebActivity.this)
                                    .setTitle("操作失败")
                                    .setMessage("未能上传图片")
                                    .setNegativeButton("关闭", null)
                                    .show();
                            return;
                        }
                        Server.upload(img.compressBack(), "myfile", "myfile.jpg", "image/jpeg", new ResultCallback<JSONObject>() {
                            @Override
                            public void onResult(Boolean succeed, String message, JSONObject urlBack) {
                                if (!succeed) {
                                    dlg.dismiss();
                                    new AlertDialog.Builder(WebActivity.this)
                                            .setTitle("操作失败")
                                            .setMessage("未能上传图片")
                                            .setNegativeButton("关闭", null)
                                            .show();
                                } else {
                                    dlg.dismiss();
                                    Map<String, Object> map = cardInfo.toHashMap();
                                    map.remove("photo");
                                    // Both server replies are added next to the card fields, the
                                    // raw photo is removed, and the result is sent to the page as
                                    // one JSON object.
                                    map.put("imageIDCardFrontUrl", urlFront);
                                    map.put("imageIDCardBackUrl", urlBack);
                                    String result = JSON.toJSONString(map);
                                    webView.loadUrl(String.format("javascript:%s('%s')", callback, escapeJsString(result)));
                                }
                            }
                        });
                    }
                });
            }
        };
        DialogFragment dlg = new IDCardListDialog(readingCallback);
        dlg.show(getFragmentManager(), null);
    }

    private void showAddressResources(String url) {
        Map<String, String> params = new HashMap<>();
        QueryParams.extractFromString(url, params);

        // All three ids must be present and numeric in the url for the resource dialog to open.
        int areaID = Integer.parseInt(params.get("areaID"));
        int siteID = Integer.parseInt(params.get("siteID"));
        int addressID = Integer.parseInt(params.get("addressID"));

        AddressResourceDialog dlg = new AddressResourceDialog(areaID, siteID, addressID);
        dlg.show(getFragmentManager(), null);
    }

    void showWeb(String query) {
        Map<String, String> params = new HashMap<>();
        QueryParams.extractFromString(query, params);
        String url = null;
        String data = null;
        // A missing or undecodable value leaves url or data null. Inline data takes precedence
        // over a url when both are given.
        try {
            url = URLDecoder.decode(params.get("url"));
        } catch (Exception e) {
        }
        try {
            data = URLDecoder.decode(params.get("data"));
        } catch (Exception e) {
        }
        WebContentDialog dlg = new WebContentDialog();
        if (data != null)
            dlg.setData(data);
        else
            dlg.setUrl(url);
        dlg.show(getFragmentManager(), null);
    }

    void createOrder(String query) {
        Map<String, String> params = new HashMap<>();
        QueryParams.extractFromString(query, params);
        // Needs a numeric "userType" and a URL-encoded JSON object in "crmInfo". Any failure while
        // parsing either one ends silently without opening ActionActivity.
        try {
            int userType = Integer.parseInt(params.get("userType"));
            String crmInfoStr = URLDecoder.decode(params.get("crmInfo"));
            JSONObject jsobj = (JSONObject) JSON.parse(crmInfoStr);
            CRMInfo crmInfo = new CRMInfo(jsobj);
            Intent itnt = new Intent(this, ActionActivity.class);
            itnt.putExtra("crmInfo", crmInfo);
            itnt.putExtra("userType", userType);
            startActivity(itnt);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the page has marked itself modal, the hardware back key is consumed here, matching
        // the disabled on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && !findViewById(R.id.btn_back).isEnabled()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        isActive = true;
        // The debug box is shown only in developer mode, and this is checked again each time the
        // screen resumes.
        editDebug.setVisibility(Constants.isDevMode ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        isActive = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the page when the returned result code equals 1001.
        if (resultCode == request_show_receipt) {
            webView.reload();
        }
    }
}
