/*
 * Shows the app version and, when someone is logged in, the current account's details, with
 * buttons for logout, cache cleanup, update check, password change, a phone call, SMS sharing,
 * resetting hints, and several web pages. The web pages go through goPage, which builds a server
 * URL from the current account and opens it in a WebContentDialog. With no account, those page
 * buttons open nothing. Analytics page timing starts in onResume and ends in onPause.
 */
package com.zalvafen.isalehall.ui.dlg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Hints;
import com.zalvafen.isalehall.common.Updater;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.LoginActivity;
import com.umeng.analytics.MobclickAgent;

import filesystem.LocalStorage;

import java.text.SimpleDateFormat;

@SuppressLint("DefaultLocale")
public class SettingsDialog extends BaseDialog {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_settings, null);
		TextView textVersion = (TextView)view.findViewById(R.id.text_version);
		try {
			// The version name comes from the package manager; if the lookup throws
			// NameNotFoundException, a fixed message is shown instead.
			PackageInfo inf = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String verstr = String.format("version %s", inf.versionName);
			textVersion.setText(verstr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			textVersion.setText("未能获取到版本号");
		}
		Account acc = Account.getCurrentAccount();
		// With no account the whole user-info group is hidden, so the fields below are filled only
		// when an account exists.
		if(acc == null){
			view.findViewById(R.id.group_userinfo).setVisibility(View.GONE);
		}else{
			view.findViewById(R.id.group_userinfo).setVisibility(View.VISIBLE);
			TextView textAccount = (TextView)view.findViewById(R.id.text_account);
			TextView textUsername = (TextView)view.findViewById(R.id.text_username);
			TextView textCellphone = (TextView)view.findViewById(R.id.text_cellphone);
			TextView textLastLoginIP = (TextView)view.findViewById(R.id.text_lastloginip);
			TextView textLastLoginTime = (TextView)view.findViewById(R.id.text_lastlogintime);
			
			textAccount.setText(acc.Account);
			textUsername.setText(acc.UserName);
			textCellphone.setText(acc.Phone);
			textLastLoginIP.setText(acc.LastLoginIP);

			// Shows the last login time as year-month-day with 24-hour time to the second, in the
			// device's default time zone.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			textLastLoginTime.setText(fmt.format(acc.LastLoginTime));
		}

		view.findViewById(R.id.btn_logout).setOnClickListener(onLogoutClick);
		view.findViewById(R.id.btn_clean_cache).setOnClickListener(onCleanCacheClick);
		view.findViewById(R.id.btn_aboutus).setOnClickListener(onAboutUsClick);
		view.findViewById(R.id.btn_manual).setOnClickListener(onManualClick);
		view.findViewById(R.id.btn_update).setOnClickListener(onCheckUpdateClick);
		view.findViewById(R.id.btn_change_password).setOnClickListener(onChangePasswordClick);
		view.findViewById(R.id.btn_feedback).setOnClickListener(onFeedbackClick);
		view.findViewById(R.id.btn_edit_account).setOnClickListener(onEditAccountClick);
		view.findViewById(R.id.btn_callus).setOnClickListener(onCallUsClick);
		view.findViewById(R.id.btn_msgshare).setOnClickListener(onMsgShareClick);
		view.findViewById(R.id.btn_reset_hints).setOnClickListener(onResetHints);
		return view;
	}
	
	/**
	 * Clears the session, opens LoginActivity and finishes the hosting activity so Back does not
	 * return to it.
	 */
	View.OnClickListener onLogoutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Account.Logout();
			Intent itnt = new Intent(getActivity().getApplication(), LoginActivity.class);
			startActivity(itnt);
			getActivity().finish();
		}
	};
	/**
	 * Asks for confirmation first; choosing cancel deletes nothing.
	 */
	View.OnClickListener onCleanCacheClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Context ctx = getActivity();
			String title = "要清除缓存么？";
			String msg = "缓存可节省流量，清除后可释放部分存储空间";
			new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setNegativeButton("取消", null).setPositiveButton("立即清除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					OrderInfo.cleanCachedOrder(ctx);
					// size of the cache before deleting it
					double sz = LocalStorage.getFolderSize(ctx.getCacheDir());
					// Above 1024 KB the toast switches to MB: 3145728 bytes is 3072 KB and shows
					// as 3.00 MB, while 512000 bytes shows as 500.00 KB and exactly 1024 KB still
					// shows in KB.
					double kbsz = sz / 1024.0;
					LocalStorage.delete(ctx.getCacheDir().getAbsolutePath());
					String szinfo;
					if(kbsz > 1024){
						double mbsz = kbsz / 1024.0;
						szinfo = String.format("%.2f MB", mbsz);
					}else{
						szinfo = String.format("%.2f KB", kbsz);
					}
					Toast.makeText(ctx, szinfo, Toast.LENGTH_SHORT).show();
				}
			}).show();
		}
	};
	
	View.OnClickListener onAboutUsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goPage("about", "关于我们");
		}
	};

	View.OnClickListener onManualClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goPage("inst", "使用说明");
		}
	};
	
	View.OnClickListener onChangePasswordClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new ChangePasswordDialog().show(SettingsDialog.this.getFragmentManager(), null);
		}
	};

	View.OnClickListener onCheckUpdateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Updater.check(SettingsDialog.this.getActivity(), null, true);
		}
	};
	View.OnClickListener onFeedbackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goPage("feedback", "意见反馈");
		}
	};
	View.OnClickListener onEditAccountClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			goPage("jobnumber", "编辑工号");
		}
	};
	View.OnClickListener onCallUsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ACTION_CALL places the call to the fixed number directly instead of only opening the
			// dialer.
			Intent itnt = new Intent("android.intent.action.CALL");
			itnt.setData(Uri.parse("tel:5550100"));
			startActivity(itnt);
		}
	};
	View.OnClickListener onMsgShareClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String downloadURL = "http://share.example/app 一个易用的预受理系统，轻松成销售，即销即装即通。测试邀请您使用爱销售客户端。【示例运营商】";
			// SENDTO with an smsto: URI and no recipient targets SMS apps; the chooser lets the
			// user pick one, with the share text prefilled through the sms_body extra.
			Intent itnt = new Intent(Intent.ACTION_SENDTO , Uri.parse("smsto:"));
			itnt.putExtra("sms_body", downloadURL);
			startActivity(Intent.createChooser(itnt, null));
		}
	};
	View.OnClickListener onResetHints = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Hints.resetAllHints(getActivity());
			new AlertDialog.Builder(getActivity()).setMessage("操作指南已重设").setPositiveButton("好", null).show();
		}
	};

	/**
	 * Builds server/index.php/api/storewap/<name>/client/<touch or
	 * phone>/userid/<id>/verify/<makeEncStr result> and opens it under the given title. Type 3
	 * accounts use touch and all others use phone, so page about for account 42 of type 1 gives
	 * .../storewap/about/client/phone/userid/42/verify/...
	 */
	void goPage(String name, String title) {
		Account acc = Account.getCurrentAccount();
		if (acc != null) {
			String urlstr = String.format(
					"%s/index.php/api/storewap/%s/client/%s/userid/%d/verify/%s",
					Server.ServerAddress, name,
					acc.Type == 3 ? "touch" : "phone", acc.ID,
					Server.makeEncStr(), Server.getSid());
			final WebContentDialog wcd = new WebContentDialog();
			wcd.setUrl(urlstr);
			wcd.setTitle(title);
			wcd.show(getFragmentManager(), null);
		}
	}


	/**
	 * Paired with onPause so analytics records how long this dialog is visible, keyed by its class
	 * name.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

}
