/*
 * Builds the settings screen: it shows the app version and, for accounts whose Type is not 3, the
 * user's details, and it wires each button to an action. The about, manual, feedback and account
 * pages go through goPage, which opens WebActivity on a server URL built from the page name, a
 * client kind chosen by account type, the account ID and Server.makeEncStr(). The other buttons
 * log out, clear the cache after a confirmation, run the updater, show the change-password dialog,
 * place a call or open an SMS share chooser. onResume and onPause report page start and end to the
 * analytics agent.
 */
package com.zalvafen.isalehall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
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
import com.zalvafen.isalehall.common.Updater;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.ChangePasswordDialog;
import com.umeng.analytics.MobclickAgent;

import filesystem.LocalStorage;

import java.text.SimpleDateFormat;

@SuppressLint("DefaultLocale")
public class MainSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_settings, null);

        TextView textVersion = (TextView) view.findViewById(R.id.text_version);

        try {
            // Looks up this app's own package; if that fails, the catch shows a fallback text
            // instead.
            PackageInfo inf = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example, versionCode 12 with versionName "1.3" shows as "version 12 1.3".
            textVersion.setText(String.format("version %d %s", inf.versionCode, inf.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            textVersion.setText("未能获取到版本号");
        }

        Account acc = Account.getCurrentAccount();
        // The user-info block is hidden when no one is signed in and for accounts of Type 3.
        if (acc == null || acc.Type == 3) {
            view.findViewById(R.id.group_userinfo).setVisibility(View.GONE);

        } else {
            view.findViewById(R.id.group_userinfo).setVisibility(View.VISIBLE);
            TextView textAccount = (TextView) view.findViewById(R.id.text_account);
            TextView textUsername = (TextView) view.findViewById(R.id.text_username);
            TextView textCellphone = (TextView) view.findViewById(R.id.text_cellphone);
            TextView textLastLoginIP = (TextView) view.findViewById(R.id.text_lastloginip);
            TextView textLastLoginTime = (TextView) view.findViewById(R.id.text_lastlogintime);

            textAccount.setText(acc.Account);
            textUsername.setText(acc.UserName);
            textCellphone.setText(acc.Phone);
            textLastLoginIP.setText(acc.LastLoginIP);
            textLastLoginTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(acc.LastLoginTime));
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

        return view;
    }

    View.OnClickListener onLogoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The session is ended before LoginActivity starts, and finishing this activity keeps
            // Back from returning to the settings screen.
            Account.Logout();
            Intent itnt = new Intent(getActivity().getApplication(), LoginActivity.class);
            startActivity(itnt);
            getActivity().finish();
        }
    };

    View.OnClickListener onCleanCacheClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context ctx = getActivity();
            new AlertDialog.Builder(ctx)
                    .setTitle("要清除缓存么？")
                    .setMessage("缓存可节省流量，清除后可释放部分存储空间")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("立即清除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cached orders are cleared first, then the cache folder is measured
                            // and deleted, so the toast reports the size as it was before
                            // deletion.
                            OrderInfo.cleanCachedOrder(ctx);
                            double sz = LocalStorage.getFolderSize(ctx.getCacheDir());
                            // For example, 3,145,728 bytes gives kbsz 3072, which is over 1024, so
                            // the toast reads "3.00 MB"; 512,000 bytes gives "500.00 KB".
                            double kbsz = sz / 1024;
                            LocalStorage.delete(ctx.getCacheDir().getAbsolutePath());

                            if (kbsz > 1024) {
                                Toast.makeText(ctx, String.format("%.2f MB", kbsz / 1024), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ctx, String.format("%.2f KB", kbsz), Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * Opens the named server page in WebActivity with the given title, and does nothing when no
     * account is signed in.
     */
    void goPage(String name, String title) {
        Account acc = Account.getCurrentAccount();
        if (acc != null) {
            String urlstr = String.format("%s/index.php/api/storewap/%s/client/%s/userid/%d/verify/%s",
                    Server.ServerAddress,
                    name,
                    acc.Type == 3 ? "touch" : "phone",
                    acc.ID,
                    Server.makeEncStr(),
                    Server.getSid());

            Intent itnt = new Intent(getActivity(), WebActivity.class);
            itnt.putExtra("url", urlstr);
            itnt.putExtra("title", title);
            startActivity(itnt);
        }
    }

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
            // Shown with a null tag, so the fragment manager cannot look the dialog up later.
            new ChangePasswordDialog().show(getFragmentManager(), null);
        }
    };
    View.OnClickListener onCheckUpdateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check runs through Updater, with this activity as the context.
            Updater.check(getActivity(), null, true);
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
            // ACTION_CALL places the call at once and needs the CALL_PHONE permission.
            Intent itnt = new Intent(Intent.ACTION_CALL);
            itnt.setData(Uri.parse("tel:5550100"));
            startActivity(itnt);
        }
    };
    View.OnClickListener onMsgShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String downloadURL = "http://share.example/app 一个易用的预受理系统，轻松成销售，即销即装即通。测试邀请您使用爱销售客户端。【示例公司】";
            // An "smsto:" URI with no number lets the user pick the recipient in the messaging
            // app, and createChooser asks which app to use.
            Intent itnt = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            itnt.putExtra("sms_body", downloadURL);
            startActivity(Intent.createChooser(itnt, null));
        }
    };

    /**
     * Paired with onPause so the analytics agent sees one start and one end per visit.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
}
