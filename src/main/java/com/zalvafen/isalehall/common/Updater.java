package com.zalvafen.isalehall.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.net.Server;

import network.ApkInstallTask;
import network.HttpQuery;
import network.ResultCallback;

/**
 * Asks the server for the newest version; a newer one is offered in a dialog and its APK installed
 * by ApkInstallTask. The callback (may be null) always fires: data tells whether an update was
 * offered. A forced check also tells the user when there is nothing new or the check failed.
 */
public class Updater {

	public static void check(Activity activity, ResultCallback<Boolean> callback) {
		check(activity, callback, false);
	}

	public static void check(final Activity activity, final ResultCallback<Boolean> callback, final boolean force) {
		HttpQuery query = new HttpQuery();
		query.url = Server.getAPIAddress("getVersion");
		query.params.put("platform", "android");
		Server.runWithAuth(query, new ResultCallback<Object>() {
			@Override
			public void onResult(Boolean succeed, String message, Object data) {
				int current = 0;
				try {
					current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				JSONObject version = succeed && data instanceof JSONObject ? (JSONObject) data : null;
				if (version == null || version.getIntValue("VersionCode") <= current || activity.isFinishing()) {
					if (force && !activity.isFinishing())
						new AlertDialog.Builder(activity).setTitle("检查更新")
								.setMessage(succeed ? "已是最新版本" : "检查更新失败：" + message)
								.setPositiveButton("好", null).show();
					done(callback, succeed, message, false);
					return;
				}
				String url = version.getString("Url");
				final String apkUrl = url.startsWith("http") ? url : Server.ServerAddress + url;
				new AlertDialog.Builder(activity)
						.setTitle("发现新版本 " + version.getString("VersionName"))
						.setMessage(version.getString("Description"))
						.setNegativeButton("以后再说", null)
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new ApkInstallTask(activity, apkUrl, true).execute();
							}
						})
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								done(callback, true, "update offered", true);
							}
						})
						.show();
			}
		});
	}

	private static void done(ResultCallback<Boolean> callback, boolean succeed, String message, boolean offered) {
		if (callback != null)
			callback.onResult(succeed, message, offered);
	}
}
