/*
 * Shows a web page or an HTML string in a dialog with a title bar, a back button and a loading
 * indicator, and exposes a WebJavascriptInterface to the page's script as the "app" object. The
 * script can close the dialog with a result for the ResultListener, or load a URL in the same
 * view. setUrl and setData each clear the other and reload. Before the view exists they only store
 * the value, which onCreateView then loads. Navigation is allowed only within the server's origin
 * and that of the opening URL.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Server;

@SuppressLint("SetJavaScriptEnabled")
public class WebContentDialog extends BaseDialog{

    public interface ResultListener {
        void onResult(String result);
    }

    /**
     * Receives the string the page passes to app.dismiss, just before the dialog closes.
     */
    ResultListener resultListener;

    String url;

    private String data;

    WebView webView;
    TextView textTitle;
    View btnBack;

    LoadingDialog loading;

    /**
     * If this is set before the dialog starts, onStart stretches its window to fill the screen in
     * both directions.
     */
    boolean wantsWideWindow = false;

    @Override
    public void onStart() {
        super.onStart();
        if (wantsWideWindow) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                int width = WindowManager.LayoutParams.MATCH_PARENT;
                int height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
            }
        }
    }

    public void setOnResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    public boolean isWantingWideWindow() {
        return wantsWideWindow;
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created; page loads then
     * replace it with the URL and later the page title.
     */
    String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWantsWideWindow(boolean val) {
        wantsWideWindow = val;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dlg_webcontent, null);

        textTitle = (TextView)view.findViewById(R.id.text_title);
        textTitle.setText(title);
        webView = (WebView) view.findViewById(R.id.webview);
        btnBack = view.findViewById(R.id.btn_web_back);
        // The back button is shown only while the web view has history, and this is refreshed on
        // each page start and finish.
        btnBack.setVisibility(View.GONE);

        loading = new LoadingDialog();
        loading.setCancelable(false);

        webView.getSettings().setJavaScriptEnabled(true);

        WebJavascriptInterface wji = new WebJavascriptInterface(getActivity());
        wji.setOnRequestDismissListener(new WebJavascriptInterface.RequestDismissListener() {
            @Override
            public void onRequestDismiss(String result) {
                if (resultListener != null) {
                    resultListener.onResult(result);
                }
                dismiss();
            }
        });
        wji.setOnRequestLoadUrlListener(new WebJavascriptInterface.RequestLoadUrlListener() {
            @Override
            public void onRequestLoadUrl(String url) {
                webView.loadUrl(url);
            }
        });
        webView.addJavascriptInterface(wji, "app");

        webView.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation and keeps the current page, so a blocked link
            // does nothing visible.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page's script reaches the app bridge, so links and redirects load here only
                // within the server's origin or that of the page the dialog was opened with.
                return leavesOrigin(url, WebContentDialog.this.url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                textTitle.setText(url);
                btnBack.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);

                // executePendingTransactions commits the show at once, so isAdded is already true
                // on the next callback; a quick redirect therefore does not show the indicator
                // twice.
                if (!loading.isAdded()) {
                    loading.show(getFragmentManager(), null);
                    getFragmentManager().executePendingTransactions();
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                textTitle.setText(view.getTitle());
                btnBack.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);

                // dismissAllowingStateLoss lets the finish callback close the indicator even after
                // the activity's state was saved.
                if (loading.isAdded()) {
                    loading.dismissAllowingStateLoss();
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);


                new AlertDialog.Builder(getActivity())
                        .setTitle("脚本错误")
                        .setMessage(description)
                        .show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base handler cancels the load, so the alert only reports the error and the
                // page is not shown.
                super.onReceivedSslError(view, handler, error);

                new AlertDialog.Builder(getActivity())
                        .setTitle("SSL错误")
                        .setMessage(error.toString())
                        .show();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Loads whichever of url or data was set before the view was created.
        reload();


        return view;
    }

    /** True when url lies outside both the server's origin and that of pageUrl (which may be null). */
    public static boolean leavesOrigin(String url, String pageUrl) {
        // A url in the server's origin always gives false. When the dialog shows an HTML string,
        // the opening URL is null, so only the server's origin passes.
        String origin = origin(url);
        return !origin.equals(origin(Server.ServerAddress)) && !(pageUrl != null && origin.equals(origin(pageUrl)));
    }

    static String origin(String url) {
        Uri uri = Uri.parse(url);
        // Only scheme and authority (host and port) are kept, so path, query and fragment do not
        // affect the comparison.
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    void reload() {
        // Before onCreateView there is no web view, and the setters only store the value.
        if (webView != null) {
            if (data != null) {
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);

            }
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String val) {
        this.url = val;
        this.data = null;
        reload();
    }

    public String getData() {
        return data;
    }

    public void setData(String val) {
        this.data = val;
        this.url = null;
        reload();
    }
}
