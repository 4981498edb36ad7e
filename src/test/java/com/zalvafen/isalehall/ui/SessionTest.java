/*
 * Robolectric tests of login, stored credentials, logout, password change, version update and the
 * developer server switch, each driven from the screen the app opens. The static helpers wait by
 * polling: waitForAlert for a showing alert with a given title, and waitForDialog for a resumed
 * dialog fragment. credentials() names the file where an accepted login is kept. Tests start
 * either from launch() with nothing stored, which lands on LoginActivity, or after storeLogin,
 * which lets the app log in by itself. The checks then cover both the screens and the stub
 * server's account records.
 */
package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.AccountInfoDialog;
import com.zalvafen.isalehall.ui.dlg.ChangePasswordDialog;

import filesystem.LocalStorage;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionTest extends AppTestBase {

	static File credentials() {
		// The saved login lives in the app's LocalStorage save path under "server.account";
		// whether that file exists shows whether credentials are kept.
		return new File(LocalStorage.getSavePath(RuntimeEnvironment.getApplication(), "server.account"));
	}

	/**
	 * Polls until the newest alert dialog is showing with exactly this title, then returns that
	 * dialog.
	 */
	static AlertDialog waitForAlert(final String title) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
				return a != null && a.isShowing() && title.equals(String.valueOf(shadowOf(a).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Types both fields and presses login. The answer comes later, so callers wait with next() or
	 * waitForAlert.
	 */
	static LoginActivity login(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.edit_account)).setText(account);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Opens the change-password dialog from the phone home's account dialog, as staff do, and gives its view. */
	static View openChangePassword(LiteActivity lite) throws Exception {
		lite.findViewById(R.id.group_username).performClick();
		waitForDialog(lite, AccountInfoDialog.class).getView().findViewById(R.id.btn_change_password).performClick();
		return waitForDialog(lite, ChangePasswordDialog.class).getView();
	}

	static <T extends DialogFragment> T waitForDialog(final Activity activity, final Class<T> cls) throws Exception {
		final Object[] found = new Object[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Runs committed but pending fragment transactions first, so a dialog shown just
				// now is already in the list.
				activity.getFragmentManager().executePendingTransactions();
				// If several resumed instances match, the last one listed is returned.
				for (android.app.Fragment f : activity.getFragmentManager().getFragments())
					if (cls.isInstance(f) && f.isResumed())
						found[0] = f;
				return found[0] != null;
			}
		});
		return cls.cast(found[0]);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void startWithoutAccountOpensLoginAndPadUserReachesMain() throws Exception {
		// Nothing is stored, so the app's first screen is the login page.
		LoginActivity login = launch();
		screenshot(login, "login_pad");
		MainActivity main = next(login(login, "wangfang", "pad123"));
		assertEquals("滨江营业厅", ((TextView) main.findViewById(R.id.text_company_name)).getText().toString());
		assertEquals(5, ((android.view.ViewGroup) main.findViewById(R.id.group_tab_buttons)).getChildCount());
		screenshot(main, "main");
	}

	@Test
	public void storedCredentialsLogPhoneUserInAtStart() throws Exception {
		storeLogin("liqiang", "phone123");
		// Stored phone credentials make the app log in at start and open the phone home,
		// LiteActivity.
		LiteActivity lite = launch();
		assertEquals("李强", ((TextView) lite.findViewById(R.id.text_username)).getText().toString());
		assertNotNull(lite.findViewById(R.id.btn_home));
		screenshot(lite, "lite");
	}

	@Test
	public void wrongPasswordFailsAndAcceptedLoginIsStoredEncryptedAndPrefilled() throws Exception {
		LoginActivity login = launch();
		login(login, "liqiang", "wrong");
		waitForAlert("登录失败");
		assertNull(Account.getCurrentAccount());
		assertFalse(credentials().exists());

		next(login(login, "liqiang", "phone123"));
		// Read as ISO-8859-1 so that every byte maps to one char, which lets the plain password be
		// searched for in whatever bytes the file holds.
		String stored = new String(java.nio.file.Files.readAllBytes(credentials().toPath()), "ISO-8859-1");
		assertFalse(stored.contains("phone123"));
		// A fresh login screen reads the file back and fills in both fields, so the app can decode
		// what it stored.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("liqiang", ((EditText) again.findViewById(R.id.edit_account)).getText().toString());
		assertEquals("phone123", ((EditText) again.findViewById(R.id.edit_password)).getText().toString());
	}

	@Test
	public void withoutNetworkTheDialogClosesTheApp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, StartActivity shows its alert instead of moving on.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AlertDialog dlg = waitForAlert("网络不可用");
		press(dlg, DialogInterface.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void accountInfoShowsRefreshedUserAndLogsOut() throws Exception {
		storeLogin("liqiang", "phone123");
		LiteActivity lite = launch();
		// Changed on the server after login, so seeing the new phone in the dialog proves the
		// dialog fetches the user again when it opens.
		server.accounts.byAccount("liqiang").put("Phone", "13811112222");
		lite.findViewById(R.id.group_username).performClick();
		AccountInfoDialog info = waitForDialog(lite, AccountInfoDialog.class);
		assertEquals("liqiang", ((TextView) info.getView().findViewById(R.id.text_account)).getText().toString());
		assertEquals("13811112222", ((TextView) info.getView().findViewById(R.id.text_cellphone)).getText().toString());

		info.getView().findViewById(R.id.btn_logout).performClick();
		assertNull(Account.getCurrentAccount());
		assertFalse(credentials().exists());
		assertTrue(next(lite) instanceof StartActivity);
	}

	@Test
	public void changedPasswordForcesLogoutAndOnlyTheNewOneLogsIn() throws Exception {
		storeLogin("liqiang", "phone123");
		LiteActivity lite = launch();
		View v = openChangePassword(lite);
		((EditText) v.findViewById(R.id.edit_old_password)).setText("phone123");
		((EditText) v.findViewById(R.id.edit_new_password)).setText("new456");
		((EditText) v.findViewById(R.id.edit_repeat_new_password)).setText("new45");
		// A repeat that differs by one character keeps the confirm button disabled.
		assertFalse(v.findViewById(R.id.btn_confirm).isEnabled());
		((EditText) v.findViewById(R.id.edit_repeat_new_password)).setText("new456");
		v.findViewById(R.id.btn_confirm).performClick();
		press(waitForAlert("修改密码成功"), DialogInterface.BUTTON_POSITIVE);
		// The stored login is removed after a password change, so the app cannot sign in again
		// with the old password.
		assertFalse(credentials().exists());

		// The phone home goes to StartActivity and that one goes on to LoginActivity, hence two
		// hops.
		LoginActivity login = next(next(lite));
		login(login, "liqiang", "phone123");
		waitForAlert("登录失败");
		assertTrue(next(login(login, "liqiang", "new456")) instanceof LiteActivity);
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// A higher version code on the server makes the start screen offer an update whose title
		// carries the version name.
		server.accounts.version.put("VersionCode", 2);
		server.accounts.version.put("VersionName", "1.1");
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		press(waitForAlert("发现新版本 1.1"), DialogInterface.BUTTON_POSITIVE);
		final Intent[] install = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				// Each poll drains every started intent and keeps the last VIEW one, the
				// installer; other starts are passed over.
				while ((i = shadowOf(start).getNextStartedActivity()) != null)
					if (Intent.ACTION_VIEW.equals(i.getAction()))
						install[0] = i;
				return install[0] != null;
			}
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The downloaded package must be a non-empty local file.
		assertTrue(new File(install[0].getData().getPath()).length() > 0);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void devModeSwitchesTheServerAddress() throws Exception {
		storeLogin("wangfang", "pad123");
		MainActivity main = launch();
		View logo = main.findViewById(R.id.img_logo);
		long t = SystemClock.uptimeMillis();
		// Seven ACTION_DOWN events 100 ms apart on the logo unlock developer mode.
		for (int i = 0; i < 7; i++)
			logo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_dev_mode).getVisibility());
		main.findViewById(R.id.text_dev_mode).performClick();
		// Item 0 of the developer menu asks for a new server address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog change = waitForAlert("更改服务器地址");
		((EditText) shadowOf(change).getView()).setText("http://127.0.0.1:1/");
		press(change, DialogInterface.BUTTON_POSITIVE);
		// The address is kept without its trailing slash.
		assertEquals("http://127.0.0.1:1", Server.ServerAddress);
		main.findViewById(R.id.text_dev_mode).performClick();
		// Item 1 returns to the stub server's address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(server.address(), Server.ServerAddress);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// On the login screen, twelve clicks on the root view open the same address dialog, with
		// no login needed.
		for (int i = 0; i < 12; i++)
			login.findViewById(R.id.group_root).performClick();
		assertNotNull(waitForAlert("更改服务器地址"));
	}

	@Test
	public void wrongOldPasswordIsNamedAndChangesNothing() throws Exception {
		storeLogin("liqiang", "phone123");
		final View v = openChangePassword(launch());
		((EditText) v.findViewById(R.id.edit_old_password)).setText("phone999");
		((EditText) v.findViewById(R.id.edit_new_password)).setText("new456");
		((EditText) v.findViewById(R.id.edit_repeat_new_password)).setText("new456");
		v.findViewById(R.id.btn_confirm).performClick();
		waitUntil(() -> "原密码不正确".equals(((TextView) v.findViewById(R.id.text_error)).getText().toString()));
		assertTrue(credentials().exists());
		// The server still holds the old password, so a refused request changes nothing.
		assertEquals("phone123", server.accounts.byId(Account.getCurrentAccount().ID).getString("Password"));
	}
}
