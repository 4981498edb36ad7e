/*
 * Opening screen that prepares the app and sends the user on. On create it records the push
 * registration id and binds it. On resume, with a network, it runs server setup, then the update
 * check, then startMain. Without a network, a dialog closes the screen. startMain opens login when
 * no account is stored, or refreshes the stored one. A working account opens the main screen for
 * its type; this screen finishes on either route.
 */
package com.zalvafen.isalehall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Constants;
import com.zalvafen.isalehall.common.Updater;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.service.PushMessageProcess;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import network.ResultCallback;

import utility.Network;

public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_start);

        uninstallOldApp();
        // Set before Account.bindPushID runs here; goMainActivity binds again once an account is
        // confirmed.
        Constants.UMENG_PUSH_TOKEN = UmengRegistrar.getRegistrationId(this);
        Account.bindPushID();
	}

    void uninstallOldApp(){
    }

    boolean isActive = false;

	@Override
	protected void onResume() {
		super.onResume();
        this.isActive = true;
		MobclickAgent.onResume(this);
        PushMessageProcess.resume();

        // Runs on every resume, so returning to this screen repeats server setup and the update
        // check.
        if(Network.isConnected(this)){
            // checkUpdate runs whatever the init result, since the callback ignores succeed.
            Server.init(getApplicationContext(), new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean succeed, String message, Boolean data) {
                    // Check for updates
                    checkUpdate();
                }
            });
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle("网络不可用").setMessage("本软件需要用到网络，请检查网络连接")
                    .setPositiveButton("好",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Without a network the app cannot go on; closing the dialog
                                    // ends this activity.
                                    finish();
                                }
                            })
                    .show();
        }
	}

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
        this.isActive = false;
    }

    void checkUpdate(){
        Updater.check(this, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean succeed, String message, Boolean data) {
                // startMain and the screen switches it leads to are posted to the UI thread,
                // whichever thread the update callback arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startMain();
                    }
                });
            }
        });
    }

	void startMain() {
        // With no stored account, go straight to login; a stored one must refresh successfully, or
        // login is shown.
        if(Account.getCurrentAccount() == null)
            goLoginActivity();
        else{
            Account.refresh(new ResultCallback<Account>() {
                @Override
                public void onResult(Boolean succeed, String message, Account data) {
                    if(succeed) goMainActivity();
                    else goLoginActivity();
                }
            });
        }
	}

	void goMainActivity() {
        Account.bindPushID();
		// Account type 3 opens MainActivity; any other type opens LiteActivity.
		Class cActivity = (Account.getCurrentAccount().Type==3) ? MainActivity.class : LiteActivity.class;
		Intent itnt = new Intent(this, cActivity);
		// Extras given to this activity are forwarded so the next screen receives them.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			itnt.putExtras(bundle);
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// This screen finishes so back navigation does not return to it.
		this.finish();
		this.startActivity(itnt);
	}
	
	void goLoginActivity(){
		Intent itnt = new Intent(this, LoginActivity.class);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
			itnt.putExtras(bundle);
		this.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		this.finish();
		this.startActivity(itnt);
	}
};
