package com.zalvafen.isalehall.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zalvafen.isalehall.net.Server;

public class Constants {

	/** The push registration id of this device; null means pushes are not bound. */
	public static String UMENG_PUSH_TOKEN = null;

	public static int JPEGCompressQuality = 80;

	public static boolean isDevMode = false;

	/**
	 * Dev mode: asks for another server address and switches to it at once. The setting itself is
	 * kept, so leaving dev mode goes back to it.
	 */
	public static void changeServerAddress(final Activity activity) {
		final EditText edit = new EditText(activity);
		edit.setSingleLine();
		edit.setText(Server.ServerAddress);
		new AlertDialog.Builder(activity)
				.setTitle("更改服务器地址")
				.setView(edit)
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String address = edit.getText().toString().trim();
						while (address.endsWith("/"))
							address = address.substring(0, address.length() - 1);
						if (address.length() > 0)
							Server.ServerAddress = address;
					}
				})
				.show();
	}
}
