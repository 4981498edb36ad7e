/*
 * Robolectric tests for the pad home (MainActivity) and the phone home (LiteActivity) against a
 * stub server: the icon grid, the ads, settings, web pages, chat and pushes. Tests sign in with
 * storeLogin and launch the screen that the account gets. Several tests change the stub server's
 * Home.data or post messages and pushes through Home, then watch the UI react. poll advances the
 * fake clock one main-looper task at a time, which the app's timers and scrolls need. content,
 * click, tap, push, notification and fetch are shared helpers for finding fragment views,
 * capturing started intents, delivering pushes and reading pages.
 */
package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.service.CustomPushMessageService;
import com.zalvafen.isalehall.ui.dlg.ChangePasswordDialog;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;
import com.zalvafen.isalehall.ui.dlg.WebJavascriptInterface;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import network.HttpQuery;

import utility.ImageAsyncLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Home;
import stubserver.StubServer;

public class HomeTest extends AppTestBase {

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void padGuideShowsTheCompanyIconsAndOpensTheirPagesAndScreens() throws Exception {
		storeLogin("wangfang", "pad123");
		MainActivity main = launch();
		final ViewGroup cells = content(main).findViewById(R.id.group_content);
		// Waits for seven cells and until every icon image has loaded.
		poll(() -> cells.getChildCount() == 7 && shown(cells));
		View cell = ((ViewGroup) cells.getChildAt(0)).getChildAt(0);
		// The cell background is a state list, and getCurrent returns the drawable for its current
		// state, here the pressed and normal colours.
		assertEquals(0xff1e88e5, ((ColorDrawable) cell.getBackground().getCurrent()).getColor());
		cell.setPressed(true);
		assertEquals(0xff1565c0, ((ColorDrawable) cell.getBackground().getCurrent()).getColor());
		cell.setPressed(false);
		screenshot(main, "guide");

		// Cells 0, 2 and 4 open native screens, while cells 5 and 6 open web pages with a url
		// extra.
		assertEquals(OrderCreationActivity.class.getName(), click(main, cells, 0).getComponent().getClassName());
		assertEquals(PlanListActivity.class.getName(), click(main, cells, 2).getComponent().getClassName());
		assertEquals(ActionActivity.class.getName(), click(main, cells, 4).getComponent().getClassName());
		Intent web = click(main, cells, 6);
		assertEquals(server.address() + "/index.php/wap/guide", web.getStringExtra("url"));
		assertTrue(web.getBooleanExtra("hideBanner", false));
		web = click(main, cells, 5);
		// Pad page URLs carry a 32-character verify token, the account's userid and the wide
		// layout.
		assertTrue(web.getStringExtra("url").matches(".*/index.php/wap/notice/client/phone/verify/\\w{32}/userid/101/layout/wide"));
		// fetch is called without a cookie here, so the verify token in the URL alone gets the
		// page.
		assertTrue(fetch(web.getStringExtra("url"), null).contains("新到一批合约机"));

		// Another icon on the server shows after tapping the selected tab again.
		Home.data.getJSONObject("icons").getJSONArray("1").add(Home.data.getJSONObject("icons").getJSONArray("2").get(2));
		// Tapping the tab that is already selected reloads its icons, which brings the cell count
		// to eight.
		tap(((ViewGroup) main.findViewById(R.id.group_tab_buttons)).getChildAt(0));
		poll(() -> cells.getChildCount() == 8);
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void phoneHomeScrollsTheAdsAndOpensTheOtherCompanysIcons() throws Exception {
		storeLogin("zhangmin", "west123");
		LiteActivity lite = launch();
		final ViewGroup tiles = content(lite).findViewById(R.id.group_content);
		final Gallery ads = content(lite).findViewById(R.id.gallery_ads);
		// The phone shows three tiles and three ads.
		poll(() -> tiles.getChildCount() == 3 && ads.getCount() == 3);
		// The third child of the third tile is its label.
		assertEquals("我的业绩", ((TextView) ((ViewGroup) tiles.getChildAt(2)).getChildAt(2)).getText().toString());
		// The ads gallery moves on by itself on a timer, which poll's clock advance lets run.
		poll(() -> ads.getSelectedItemPosition() == 1);
		screenshot(lite, "lite_home");

		tiles.getChildAt(0).performClick();
		assertEquals(ActionActivity.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
		tiles.getChildAt(2).performClick();
		String url = shadowOf(lite).getNextStartedActivity().getStringExtra("url");
		// Phone page URLs carry the narrow layout.
		assertTrue(url.matches(".*/index.php/wap/sales/client/phone/verify/\\w{32}/userid/201/layout/narrow"));
		assertTrue(fetch(url, null).contains("张敏 共 1 单"));
		// Clicking ad position 1 opens the plan list.
		ads.performItemClick(ads.getSelectedView(), 1, 1);
		assertEquals(PlanListActivity.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
		new Instrumentation().callActivityOnPause(lite); // stops the ads' timer
	}

	@Test
	public void settingsShowTheAccountClearTheCacheAndOpenThePages() throws Exception {
		storeLogin("liqiang", "phone123");
		final LiteActivity lite = launch();
		lite.findViewById(R.id.btn_config).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View settings = content(lite);
		assertEquals("version 1 1.0", ((TextView) settings.findViewById(R.id.text_version)).getText().toString());
		assertEquals("liqiang", ((TextView) settings.findViewById(R.id.text_account)).getText().toString());
		screenshot(lite, "settings");

		// One file in the order draft cache and one in the app cache, both of which clearing must
		// delete.
		File draft = new File(OrderInfo.getOrderInfoCachePath(lite), "draft");
		File cached = new File(lite.getCacheDir(), "page");
		Files.write(draft.toPath(), new byte[100]);
		Files.write(cached.toPath(), new byte[3072]);
		settings.findViewById(R.id.btn_clean_cache).performClick();
		// Clearing only runs after the confirmation dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!draft.exists() && !cached.exists());
		// The toast reports the freed size in KB with two decimals, and the regex checks that form
		// rather than the number.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+\\.\\d\\d KB"));

		// Each pair holds a settings page's path segment and a text the served page must contain,
		// in the same order as the buttons below.
		String[][] pages = { { "about", "关于我们" }, { "inst", "首页：广告和业务图标" }, { "feedback", "已提交的意见" }, { "jobnumber", "当前工号：未设置" } };
		int[] buttons = { R.id.btn_aboutus, R.id.btn_manual, R.id.btn_feedback, R.id.btn_edit_account };
		for (int i = 0; i < pages.length; i++) {
			settings.findViewById(buttons[i]).performClick();
			String url = shadowOf(lite).getNextStartedActivity().getStringExtra("url");
			// Settings URLs put userid before verify, unlike the home page URLs.
			assertTrue(url.matches(".*/index.php/api/storewap/" + pages[i][0] + "/client/phone/userid/102/verify/\\w{32}"));
			assertTrue(fetch(url, null).contains(pages[i][1]));
		}
		settings.findViewById(R.id.btn_callus).performClick();
		Intent call = shadowOf(lite).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:5550100", call.getAction() + " " + call.getData());
		settings.findViewById(R.id.btn_msgshare).performClick();
		// Sharing starts a chooser, and the SMS intent travels inside it as EXTRA_INTENT.
		Intent sms = shadowOf(lite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sms.getData().toString().equals("smsto:") && sms.getStringExtra("sms_body").contains("爱销售客户端"));
		settings.findViewById(R.id.btn_change_password).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lite.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChangePasswordDialog));
		settings.findViewById(R.id.btn_update).performClick();
		// The update check goes to the server, so this waits for the alert that reports the
		// version is current.
		waitUntil(() -> "已是最新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		settings.findViewById(R.id.btn_logout).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(lite).getNextStartedActivity().getComponent().getClassName());
		// Logging out opens the login screen, finishes this one and clears the current account.
		assertTrue(lite.isFinishing() && Account.getCurrentAccount() == null);
	}

	@Test
	public void webPagesLoadWithTheSessionAndCloseFromTheirScript() throws Exception {
		storeLogin("liqiang", "phone123");
		LiteActivity lite = launch();
		lite.findViewById(R.id.btn_config).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		content(lite).findViewById(R.id.btn_aboutus).performClick();
		WebActivity web = next(lite);
		WebView view = web.findViewById(R.id.webview);
		ShadowWebView page = shadowOf(view);
		String url = page.getLastLoadedUrl();
		// Pages are loaded with an extra source header.
		assertEquals("ct_isale", page.getLastAdditionalHttpHeaders().get("source"));
		// The session cookie alone lets the server know the user.
		String cookie = CookieManager.getInstance().getCookie(url);
		// With the verify token replaced by none, the page still knows the user from the session
		// cookie alone, and without the cookie it asks for login.
		assertTrue(fetch(url.replaceAll("verify/\\w+", "verify/none"), cookie).contains("滨江营业厅"));
		assertTrue(fetch(url.replaceAll("verify/\\w+", "verify/none"), null).contains("请先登录"));

		// Any progress below completion shows the progress bar.
		page.getWebChromeClient().onProgressChanged(view, 40);
		assertEquals(View.VISIBLE, web.findViewById(R.id.progress_loading).getVisibility());
		// A finished load hides the cover and takes the title from the page.
		page.performSuccessfulPageLoadClientCallbacks();
		assertEquals(View.GONE, web.findViewById(R.id.cover).getVisibility());
		assertEquals("关于我们", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
		screenshot(web, "web");
		web.findViewById(R.id.btn_reload).performClick();
		// Because the page can go back, the back button calls goBack instead of finishing the
		// activity.
		page.setCanGoBack(true);
		web.findViewById(R.id.btn_back).performClick();
		assertTrue(page.getReloadInvocations() == 1 && page.getGoBackInvocations() == 1 && !web.isFinishing());

		// A page shown in the dialog viewer closes itself from its script.
		page.getWebViewClient().shouldOverrideUrlLoading(view, "app://show_web?url=" + URLEncoder.encode(server.address() + "/index.php/wap/guide", "UTF-8"));
		shadowOf(Looper.getMainLooper()).idle();
		WebContentDialog dialog = (WebContentDialog) web.getFragmentManager().getFragments().stream().filter(f -> f instanceof WebContentDialog).findFirst().get();
		WebView dialogView = dialog.getView().findViewById(R.id.webview);
		assertEquals(server.address() + "/index.php/wap/guide", shadowOf(dialogView).getLastLoadedUrl());
		((WebJavascriptInterface) shadowOf(dialogView).getJavascriptInterface("app")).dismiss("ok");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!dialog.isAdded() && !web.isFinishing());

		((WebJavascriptInterface) page.getJavascriptInterface("app")).dismiss("saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.isFinishing() && shadowOf(web).getResultCode() == Activity.RESULT_OK);
		assertEquals("saved", shadowOf(web).getResultIntent().getStringExtra("data"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void twoColleaguesSeeEachOthersMessagesAndTheBroadcast() throws Exception {
		storeLogin("wangfang", "pad123");
		final MainActivity main = launch();
		ViewGroup tabs = main.findViewById(R.id.group_tab_buttons);
		// Tab 3 is the messages tab, and tap sends only a down event, which the tab buttons act
		// on.
		tap(tabs.getChildAt(3));
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = content(main).findViewById(R.id.list);
		poll(() -> list.getCount() == 2);
		TextView from = list.getAdapter().getView(0, null, list).findViewById(R.id.text_recv_from);
		// The system broadcast's sender is shown in red.
		assertEquals("系统广播 " + Color.RED, from.getText() + " " + from.getCurrentTextColor());
		((EditText) content(main).findViewById(R.id.edit_chat)).setText("到货了，快来看");
		content(main).findViewById(R.id.btn_send).performClick();
		// The sent message appears as a third row, laid out as the user's own message.
		poll(() -> list.getChildCount() == 3);
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.group_send).getVisibility());
		screenshot(main, "messages_pad");
		// A message arriving while another tab shows raises the badge.
		tap(tabs.getChildAt(4));
		Home.post(201, 2, "Text", "别的营业厅的消息");
		Home.post(102, 1, "Text", "下午就到");
		poll(() -> main.findViewById(R.id.badget_message).getVisibility() == View.VISIBLE);

		// Clearing the static current account ends the pad's polling, as the comment below notes.
		setStatic(Account.class, "currentAccount", null);
		final long t = System.currentTimeMillis();
		poll(() -> System.currentTimeMillis() > t + 1500); // the pad's polling ends without an account
		// Cookies are cleared so the second login does not reuse the pad session.
		HttpQuery.cookies.getCookieStore().removeAll();
		storeLogin("liqiang", "phone123");
		LiteActivity lite = launch();
		lite.findViewById(R.id.btn_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView phone = content(lite).findViewById(R.id.list);
		poll(() -> phone.getCount() == 4);
		final TextView sender = phone.getAdapter().getView(2, null, phone).findViewById(R.id.text_recv_from);
		// The sender's name fills in after the row first shows, so this polls for it.
		poll(() -> "王芳".equals(sender.getText().toString()));
		assertEquals("到货了，快来看", ((TextView) phone.getAdapter().getView(2, null, phone).findViewById(R.id.text_recv)).getText().toString());
		// Checks the laid-out row as well as a freshly built adapter view.
		poll(() -> phone.getChildCount() == 4 && "王芳".equals(((TextView) phone.getChildAt(2).findViewById(R.id.text_recv_from)).getText().toString()));
		screenshot(lite, "messages_phone");

		// After a failed poll (the server is away for a moment) the chat goes on.
		Object chat = Home.data.get("chat");
		// Stopping the server makes the next polls fail.
		server.stop();
		final long down = System.currentTimeMillis();
		poll(() -> System.currentTimeMillis() > down + 1500);
		// The server restarts on the same port, so the app's stored address still reaches it.
		server = StubServer.start(new URL(server.address()).getPort());
		// The chat saved before the stop is put back, so the earlier messages remain and the count
		// can go from four to five.
		Home.data.put("chat", chat);
		Home.post(101, 1, "Text", "服务器回来了");
		poll(() -> phone.getCount() == 5);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void pushesReachTheOpenScreenElseANotificationOpensTheirTab() throws Exception {
		// as on a device, unbinding does not call onServiceDisconnected
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		storeLogin("wangfang", "pad123");
		final MainActivity main = launch();
		// A chat push while the screen is open only raises the badge.
		push("chat?message=有新消息");
		waitUntil(() -> main.findViewById(R.id.badget_message).getVisibility() == View.VISIBLE);
		// An order push while the screen is open shows an alert with the order number and the new
		// status.
		push("order?id=1001&status=succeed&sn=2026120100001");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("订单 2026120100001 状态已更改为 成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the alert opens that order's page.
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").matches(".*/Storewap/orderinfo/client/touch/verify/\\w{32}/userid/101/sn/2026120100001"));

		// Once paused, the screen no longer takes pushes, so the next one becomes a notification.
		new Instrumentation().callActivityOnPause(main);
		shadowOf(Looper.getMainLooper()).idle();
		push("chat?message=在吗");
		Notification note = notification();
		assertEquals("在吗", shadowOf(note).getContentText().toString());
		// Tapping the notification starts StartActivity with the push type as the push extra.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName() + " chat", tap.getComponent().getClassName() + " " + tap.getStringExtra("push"));
		// StartActivity forwards to MainActivity, which opens on the messages tab.
		MainActivity opened = next(Robolectric.buildActivity(StartActivity.class, tap).setup().get());
		assertTrue(opened.getFragmentManager().findFragmentById(R.id.group_content) instanceof MainMessagesFragment);
	}

	@Test
	public void thePhoneScreenLeavesPushesToNotificationsOnceInTheBackground() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		storeLogin("liqiang", "phone123");
		final LiteActivity lite = launch();
		push("chat?message=一");
		waitUntil(() -> lite.findViewById(R.id.badget_message).getVisibility() == View.VISIBLE);
		new Instrumentation().callActivityOnPause(lite);
		shadowOf(Looper.getMainLooper()).idle();
		push("chat?message=二");
		// After the pause, the phone screen also turns a chat push into a notification.
		assertEquals("二", shadowOf(notification()).getContentText().toString());
	}

	/** Delivers a push as the Umeng service does: an Intent with the extra "body" to the push service. */
	void push(String raw) throws Exception {
		// Calls onStartCommand directly, with the body that Home.push builds from the raw push
		// string.
		pushService.onStartCommand(new Intent(pushService, CustomPushMessageService.class).putExtra("body", Home.push(raw)), 0, 1);
	}

	/** Waits for the one notification posted. */
	static Notification notification() throws Exception {
		// Waits for exactly one notification and returns it.
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(manager).size() == 1);
		return shadowOf(manager).getAllNotifications().get(0);
	}

	/** The fragment shown in the activity's content area. */
	static View content(Activity activity) {
		// Both home activities show their current fragment in group_content.
		return activity.getFragmentManager().findFragmentById(R.id.group_content).getView();
	}

	/** Whether every icon image arrived. */
	static boolean shown(ViewGroup cells) {
		// Returns false as soon as any cell's icon image is not visible.
		for (int i = 0; i < cells.getChildCount(); i++)
			if (((ImageAsyncLoader) cells.getChildAt(i).findViewById(R.id.img_icon)).getImageView().getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	static Intent click(Activity activity, ViewGroup cells, int index) {
		((ViewGroup) cells.getChildAt(index)).getChildAt(0).performClick();
		// Returns the intent the click started, or null if it started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void tap(View view) {
		// Only ACTION_DOWN is dispatched, at the origin.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * Like waitUntil, but the main looper's clock moves on too (the app's timers and scrolls need it),
	 * one task at a time: a scrolling Gallery posts its next step at the same instant.
	 */
	static void poll(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// The fake clock moves 10 ms per step. When the looper is idle the thread sleeps so
			// background work can finish, and otherwise it runs just one task.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Reads a page as the WebView would, with the session cookie the app gave it (when asked). */
	static String fetch(String url, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The cookie is sent only when one is given, which lets tests compare a request with the
		// session and one without it.
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void twoOrderPushesInTheBackgroundEachOpenTheirOwnOrder() throws Exception {
		// No activity is launched, so both order pushes become notifications.
		push("order?id=1001&status=succeed&sn=2026120100001");
		push("order?id=1003&status=failed&sn=2026120300003");
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(manager).size() == 2);
		// Each notification uses the order id as its id, so the second push does not replace the
		// first, and notification 1001 keeps the first order's push string.
		assertEquals("order?id=1001&status=succeed&sn=2026120100001",
				shadowOf(shadowOf(manager).getNotification(1001).contentIntent).getSavedIntent().getStringExtra("push"));
	}
}
