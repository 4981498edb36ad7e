/*
 * Bridges a web page's script to native dialogs, so the page can close its host with a result,
 * read an ID card, or take and upload a photo. The two capture methods take the name of a page
 * function. When the work finishes, they call it by building a javascript: URL and handing it to
 * the RequestLoadUrlListener, which the host loads in its web view. The WebView invokes methods
 * marked @JavascriptInterface on a background thread, and dismiss moves its work to the
 * constructing thread through mainThreadHandler.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Pair;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.bluetooth.IDCardImage;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.net.Server;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import network.ResultCallback;

public class WebJavascriptInterface {

    public interface RequestDismissListener {
        void onRequestDismiss(String result);
    }
    public interface RequestLoadUrlListener {
        void onRequestLoadUrl(String url);
    }

    Activity context;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built this object.
     */
    Handler mainThreadHandler;

    RequestDismissListener onRequestDismissListener;
    RequestLoadUrlListener onRequestLoadUrl;

    public Activity getActivity() {
        return context;
    }

    public FragmentManager getFragmentManager() {
        return context.getFragmentManager();
    }

    public WebJavascriptInterface(Activity context) {
        this.context = context;
        this.mainThreadHandler = new Handler();
    }

    public void setOnRequestDismissListener(RequestDismissListener listener) {
        this.onRequestDismissListener = listener;
    }

    public void setOnRequestLoadUrlListener(RequestLoadUrlListener listener) {
        this.onRequestLoadUrl = listener;
    }


    /**
     * Without a listener the invocation is dropped, and the page's callback never runs.
     */
    void requestLoadUrl(String url) {
        if (onRequestLoadUrl != null) {
            onRequestLoadUrl.onRequestLoadUrl(url);
        }
    }

    private static String jsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @JavascriptInterface
    public void dismiss(final String result) {
        if (onRequestDismissListener != null) {
            // Posting runs the listener on the handler's thread rather than the bridge thread the
            // page's call arrives on.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestDismissListener.onRequestDismiss(result);
                }
            });

        }
    }

    @JavascriptInterface
    public void scanIDCard(final String callback) {
        IDCardListDialog idCardListDialog = new IDCardListDialog(new IDCardReadingInterface() {
            @Override
            public void onReadResult(final IDCardInfo cardInfo) {
                final IDCardImage image = IDCardImage.create(getActivity(), cardInfo);
                final LoadingDialog dlg = new LoadingDialog();
                dlg.show(getFragmentManager(), null);
                image.upload(new ResultCallback<Pair<String, String>>() {
                    @Override
                    public void onResult(Boolean succeed, String message, Pair<String, String> data) {
                        dlg.dismiss();
                        // The card fields go to the page without the photo entry, and the image
                        // links come from the upload result instead.
                        JSONObject map = new JSONObject(cardInfo.toHashMap());
                        map.remove("photo");

                        // The page function is called even when the upload returns no data, and
                        // then the two image keys are absent. Each pair string is parsed as a JSON
                        // object.
                        if (data != null) {
                            JSONObject front = JSON.parseObject(data.first);
                            JSONObject back = JSON.parseObject(data.second);
                            map.put("imageIDCardFrontUrl", front);
                            map.put("imageIDCardBackUrl", back);
                        }

                        String result = JSON.toJSONString(map);
                        // The JSON text is URL-encoded and wrapped in single quotes as the single
                        // argument of the page function.
                        String invoke = String.format("javascript:%s('%s')", callback, URLEncoder.encode(result));
                        requestLoadUrl(invoke);
                    }
                });
            }
        });
        idCardListDialog.show(getFragmentManager(), null);
    }

    @JavascriptInterface
    public void showCamera(final String callback) {
        CameraDialog cameraDialog = new CameraDialog(new CameraDialog.Listener() {
            @Override
            public void onResult(Bitmap img) {
                final LoadingDialog dlg = new LoadingDialog();
                dlg.show(getFragmentManager(), null);

                // Upload
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The JPEG quality comes from Constants.JPEGCompressQuality.
                img.compress(Bitmap.CompressFormat.JPEG, Constants.JPEGCompressQuality, baos);
                Server.upload(baos.toByteArray(), "myfile", "myfile.jpg", "image/jpeg", new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(Boolean succeed, String message, JSONObject data) {
                        dlg.dismiss();
                        if (succeed) {
                            // The upload reply is turned into JSON text and quoted by
                            // jsStringLiteral, so the page function gets it as one string. On
                            // failure the page function is not called, and an alert is shown
                            // instead.
                            String invoke = String.format("javascript:%s(%s)", callback, jsStringLiteral(String.valueOf(JSON.toJSON(data))));
                            requestLoadUrl(invoke);
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("操作失败")
                                    .setMessage("未能上传图片")
                                    .setNegativeButton("关闭", null)
                                    .show();
                        }
                    }
                });
            }
        });
        cameraDialog.show(getFragmentManager(), null);
    }
}
