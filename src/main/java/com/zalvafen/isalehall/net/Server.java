package com.zalvafen.isalehall.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.HttpCookie;

import network.HttpQuery;
import network.HttpQueryResultReceiver;
import network.ResultCallback;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;

import utility.ByteArray;
import utility.Digest;

/**
 * The backend: its address, the JSON API and the session. Every API answer is the envelope
 * {status: 1 ok / 0 failed / -1 not logged in, message, data}; runWithAuth hands on its data. The
 * address comes from the setting "server_address" (preferences "settings"), read by init, as do
 * the signature service's settings "signature_address" and "signature_app_url" (see Signature).
 */
public class Server {

	public static String ServerAddress = "http://www.server.example";
	/** The address of the setting, which leaving dev mode restores. */
	public static String DefaultServerAddress = ServerAddress;

	static final int STATUS_NOT_LOGGED_IN = -1;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void init(Context ctx, ResultCallback<Boolean> callback) {
		SharedPreferences settings = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		DefaultServerAddress = settings.getString("server_address", DefaultServerAddress);
		ServerAddress = DefaultServerAddress;
		Signature.ServiceAddress = settings.getString("signature_address", Signature.ServiceAddress);
		Signature.AppUrl = settings.getString("signature_app_url", Signature.AppUrl);
		Account.init(ctx, callback);
	}

	public static String getAPIAddress() {
		return ServerAddress + "/index.php/api/app/";
	}

	public static String getAPIAddress(String name) {
		return getAPIAddress() + name;
	}

	public static void runWithAuth(final HttpQuery query, final ResultCallback<Object> callback) {
		run(query, true, callback);
	}

	private static void run(final HttpQuery query, final boolean mayRelogin, final ResultCallback<Object> callback) {
		query.callback = new HttpQueryResultReceiver() {
			@Override
			public void onResult(byte[] responseBody, Exception error) {
				if (error != null && responseBody == null) {
					callback.onResult(false, "网络错误：" + error.getMessage(), null);
					return;
				}
				JSONObject envelope;
				try {
					envelope = JSON.parseObject(ByteArray.byteArrayToString(responseBody));
				} catch (Exception ex) {
					callback.onResult(false, "服务器返回的数据无法识别", null);
					return;
				}
				if (envelope == null) {
					callback.onResult(false, "服务器没有返回数据", null);
					return;
				}
				int status = envelope.getIntValue("status");
				final String message = envelope.getString("message");
				if (status == STATUS_NOT_LOGGED_IN && mayRelogin) {
					// The session has expired: log in again with the stored credentials, then
					// repeat the request once.
					Account.RetryLogin(new ResultCallback<Account>() {
						@Override
						public void onResult(Boolean succeed, String msg, Account data) {
							if (succeed)
								run(query, false, callback);
							else
								callback.onResult(false, message, null);
						}
					});
					return;
				}
				callback.onResult(status == 1, message, envelope.get("data"));
			}
		};
		query.start();
	}

	/** Multipart upload of one file; the answer is the server's JSON object with its savePath. */
	public static void upload(byte[] data, String field, String fileName, String mime, final ResultCallback<JSONObject> callback) {
		HttpQuery query = new HttpQuery();
		query.url = ServerAddress + "/index.php/api/common/upload";
		query.method = HttpQuery.HttpQueryMethod.Post;
		query.params.put(field, new ByteArrayBody(data, ContentType.create(mime), fileName));
		query.callback = new HttpQueryResultReceiver() {
			@Override
			public void onResult(byte[] responseBody, Exception error) {
				try {
					if (error != null)
						throw error;
					callback.onResult(true, "上传成功", JSON.parseObject(ByteArray.byteArrayToString(responseBody)));
				} catch (Exception ex) {
					callback.onResult(false, "上传失败：" + ex.getMessage(), null);
				}
			}
		};
		query.start();
	}

	/** The session id the server gave at login, or "" before it. */
	public static String getSid() {
		for (HttpCookie cookie : HttpQuery.cookies.getCookieStore().getCookies())
			if ("PHPSESSID".equals(cookie.getName()))
				return cookie.getValue();
		return "";
	}

	/** The verify token of the server's web pages: the MD5 of the session id and the user id. */
	public static String makeEncStr() {
		return Digest.md5(getSid() + Account.getCurrentAccount().ID);
	}

	/** Gives the WebView the session cookies, so server pages share the login. */
	public static void saveCookies(Context context) {
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		for (HttpCookie cookie : HttpQuery.cookies.getCookieStore().getCookies())
			manager.setCookie(ServerAddress, cookie.getName() + "=" + cookie.getValue() + "; path=/");
	}

	public static void postRunnableOnMainContext(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
