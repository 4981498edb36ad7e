/*
 * Robolectric tests that open one of the stub server's command pages in WebActivity and play the
 * page's part by hand. tap feeds a link from the fetched HTML to the WebViewClient, as a click
 * does, and script calls the JavaScript interface "app" from a separate thread. The app answers by
 * loading a javascript: URL into the page, which got waits for and decodes back to the callback's
 * argument. open must run first, because it sets the shared home, web, view, url and html fields
 * that the other helpers read. shoot, pickCard and uploaded finish device dialogs and check the
 * files the stub server stored.
 */
package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.Server;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;
import com.zalvafen.isalehall.ui.dlg.AddressResourceDialog;
import com.zalvafen.isalehall.ui.dlg.BarcodeScannerDialog;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.CompoundSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.IDCardReaderDialog;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;
import com.zalvafen.isalehall.ui.dlg.WebJavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CommandPages;

/** Server pages in WebActivity driving the app through app:// commands and the JS bridge `app`. */
@Config(qualifiers = OrdersTest.PAD)
public class WebCommandsTest extends AppTestBase {

	/**
	 * The home screen launched after login. On the pad it is MainActivity, which the close command
	 * sends back to its orders tab.
	 */
	Activity home;
	WebActivity web;
	WebView view;
	/**
	 * url is the page loaded in WebActivity, and html is that page fetched over HTTP with entities
	 * decoded; tap and script look for links and handlers in html.
	 */
	String url, html;

	/** Logs in and opens the group's command page in WebActivity as a home icon's server page is opened. */
	WebActivity open(String account, String password, String group) throws Exception {
		storeLogin(account, password);
		home = launch();
		// The path carries the group name, the string from Server.makeEncStr, the user ID and the
		// layout, which is wide with pad resources and narrow otherwise.
		url = String.format("%s%s%s/client/phone/verify/%s/userid/%d/layout/%s", Server.ServerAddress, CommandPages.PATH, group,
				Server.makeEncStr(), Account.getCurrentAccount().ID, home.getResources().getBoolean(R.bool.use_pad_ui) ? "wide" : "narrow");
		home.startActivity(new Intent(home, WebActivity.class).putExtra("url", url));
		web = next(home);
		view = (WebView) web.findViewById(R.id.webview);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// &amp; is decoded last, so an escaped entity such as &amp;quot; becomes &quot; and is not
		// decoded twice.
		html = ActionOrderTest.http(url, null).replace("&#39;", "'").replace("&quot;", "\"").replace("&amp;", "&");
		return web;
	}

	/** Follows the page's link as the WebView does: through WebActivity's WebViewClient. */
	void tap(String label) {
		// The label is quoted as a regex literal, and the href must be the anchor's only
		// attribute.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(label) + "</a>").matcher(html);
		assertTrue(label, m.find());
		// A true result means the app took the link as a command instead of loading it; idling
		// then runs any work it left on the main looper.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls method of the page's bridge `app` from another thread, as the page's script does (the JavaBridge thread). */
	void script(WebView page, final String method, final String arg) throws Exception {
		// Checks that the page really has a handler calling this method, so the test cannot call a
		// method the page never uses.
		assertTrue(method, html.contains("onclick=\"app." + method + "("));
		final WebJavascriptInterface app = (WebJavascriptInterface) shadowOf(page).getJavascriptInterface("app");
		// Reflection calls the method with one String argument. join waits for it before the main
		// looper is idled, so anything it queued there runs.
		Thread bridge = new Thread(() -> ReflectionHelpers.callInstanceMethod(app, method, ReflectionHelpers.ClassParameter.from(String.class, arg)), "JavaBridge");
		bridge.start();
		bridge.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the page's callback to be called and returns its string argument. */
	static String got(final WebView page, final String callback) throws Exception {
		// The app answers by loading a URL such as javascript:onScan('...'); this waits for one
		// aimed at the given callback.
		waitUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:" + callback + "("));
		String js = shadowOf(page).getLastLoadedUrl();
		// Replacing the URL keeps a later wait for the same callback from matching this answer
		// again.
		page.loadUrl("about:blank");
		// Cuts the quote after '(' and the closing quote and ')'. For
		// javascript:onScan('86001234\'5678901') the argument is 86001234\'5678901.
		String arg = js.substring(js.indexOf('(') + 2, js.length() - 2);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arg.length(); i++) {
			char c = arg.charAt(i);
			if (c == '\\' && arg.charAt(i + 1) == 'u') {
				sb.append((char) Integer.parseInt(arg.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '\\')
				sb.append(arg.charAt(++i));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Takes a photo with the camera dialog now showing. */
	static void shoot(Activity a) throws Exception {
		CameraDialog cam = ActionOrderTest.shown(a, CameraDialog.class);
		Camera camera = DevicesTest.startPreview(cam);
		cam.getView().findViewById(R.id.btn_shoot).performClick();
		// A 1200x900 JPEG is handed straight to the previewing camera's stored JPEG callback, as
		// the camera would deliver it. The tests expect the upload to be 800 px wide.
		Bitmap taken = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		taken.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		((Camera.PictureCallback) ReflectionHelpers.getField(camera, "mJpegCallback")).onPictureTaken(jpeg.toByteArray(), camera);
	}

	/** Picks the first card of the central scanner's list. */
	static void pickCard(Activity a) throws Exception {
		final ListView list = (ListView) ActionOrderTest.shown(a, IDCardListDialog.class).getView().findViewById(R.id.list);
		// Waits until the list has its two entries before clicking the first.
		waitUntil(() -> list.getCount() == 2);
		shadowOf(list).performItemClick(0);
	}

	/** The stored upload an uploaded-file answer names, as a JPEG's width. */
	static void uploaded(JSONObject answer, int width) throws Exception {
		// The answer's savePath is fetched from the server and decoded to check the stored image's
		// width.
		byte[] jpeg = DevicesTest.fetch(answer.getString("savePath"));
		assertEquals(width, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void windowCommandsFromThePadPage() throws Exception {
		open("wangfang", "pad123", "window");
		screenshot(web, "web_commands");
		tap("锁定返回键");
		assertFalse(web.findViewById(R.id.btn_back).isEnabled());
		// While the lock is on, the activity consumes the back key instead of leaving.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		tap("解除锁定");
		assertTrue(web.findViewById(R.id.btn_back).isEnabled());
		tap("显示错误");
		ReceiptsTest.alert("库存不足，请换一台设备");
		tap("清除浏览记录");
		assertTrue(shadowOf(view).wasClearHistoryCalled());
		tap("弹窗显示内容");
		WebContentDialog dlg = ActionOrderTest.shown(web, WebContentDialog.class);
		WebView page = (WebView) dlg.getView().findViewById(R.id.webview);
		// The dialog page is loaded from data, and its script closes the dialog through the
		// bridge; here dismiss is called directly on the test thread.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("app.dismiss('已阅')"));
		((WebJavascriptInterface) shadowOf(page).getJavascriptInterface("app")).dismiss("已阅");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dlg.isAdded());
		// Pretends there is history, so the back command goes back in the WebView and does not
		// close the screen.
		shadowOf(view).setCanGoBack(true);
		tap("返回");
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(web.isFinishing());
		// the pad's home goes to its orders tab, on the submitted orders, as a device has it: stopped under the page
		ReflectionHelpers.callInstanceMethod(Activity.class, home, "performSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, new Bundle()));
		tap("关闭并查看已提交订单");
		assertTrue(web.isFinishing());
		MainActivity main = (MainActivity) home;
		// Closing the page leaves the pad home on tab 1, with the orders fragment on the submitted
		// category.
		assertEquals(1, main.selectedTabIndex);
		assertEquals("submitted", ((MainOrdersFragment) main.detailFragments[1]).selectedCategory);
		OrdersTest.list(main, 2);
		screenshot(main, "web_exit_orders");
	}

	@Test
	@Config(qualifiers = "w411dp-h731dp-port")
	public void exitToOrdersOnThePhoneAndLogout() throws Exception {
		// Clears MainActivity's static instance field so this phone run starts without one set.
		ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
		open("liqiang", "phone123", "window");
		tap("退出登录");
		assertFalse(SessionTest.credentials().exists());
		Intent start = shadowOf(web).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		// Logout deletes the stored login and restarts StartActivity with CLEAR_TOP set.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		tap("关闭并查看已提交订单");
		assertTrue(web.isFinishing());
	}

	@Test
	public void cardCameraAndScanCommands() throws Exception {
		open("wangfang", "pad123", "devices");
		tap("读身份证");
		pickCard(web);
		JSONObject card = JSON.parseObject(got(view, "onIdcard"));
		assertEquals("刘婷", card.getString("name"));
		// The card answer leaves out the photo field, and its front image is uploaded 856 px wide.
		assertFalse(card.containsKey("photo"));
		uploaded(card.getJSONObject("imageIDCardFrontUrl"), 856);
		// a paired Bluetooth reader
		android.bluetooth.BluetoothDevice device = DevicesTest.device("IDCReader");
		DevicesTest.bond(DevicesTest.device("JBL Go"), device);
		// Feeds the reader's socket key=value lines ending in a blank line, as a card read
		// arrives.
		shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(
				("Name=孙悦\nGender=女\nNation=汉\nBirthday=1992-04-05\nAddress=浙江省杭州市滨江区网商路599号\n"
						+ "Number=330108199204050021\nIssuingAuthority=杭州市公安局滨江分局\nValidityPeriod=2016.05.01-2026.05.01\n\n").getBytes("UTF-8"));
		tap("蓝牙读卡器");
		IDCardReaderDialog reader = ActionOrderTest.shown(web, IDCardReaderDialog.class);
		ActionOrderTest.enabled(reader.getView().findViewById(R.id.btn_scan)).performClick();
		card = JSON.parseObject(got(view, "onReader"));
		assertEquals("孙悦", card.getString("name"));
		uploaded(card.getJSONObject("imageIDCardBackUrl"), 856);
		tap("拍照");
		shoot(web);
		uploaded(JSON.parseObject(got(view, "onPhoto")), 800);
		tap("扫码");
		BarcodeScannerDialog scan = ActionOrderTest.shown(web, BarcodeScannerDialog.class);
		((BarcodeScannerDialog.OnScanResultListener) ReflectionHelpers.getField(scan, "listener")).onScanResult("86001234'5678901");
		assertEquals("86001234'5678901", got(view, "onScan"));
	}

	@Test
	public void pickerCommands() throws Exception {
		open("wangfang", "pad123", "pickers");
		tap("选套餐");
		PlanListDialog plans = ActionOrderTest.shown(web, PlanListDialog.class);
		ViewGroup tiles = (ViewGroup) plans.getView().findViewById(R.id.group_type_items);
		ActionOrderTest.children(tiles, 3);
		((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView items = (ListView) plans.getView().findViewById(R.id.list_plans);
		ActionOrderTest.filled(items);
		ActionOrderTest.clickItem(items, 0);
		JSONObject plan = JSON.parseObject(got(view, "onPlan"));
		assertEquals("天翼4G畅享", plan.getJSONObject("plan").getString("Name"));
		assertEquals(101, plan.getJSONObject("item").getIntValue("ID"));

		tap("选号码");
		ActionOrderTest.pickNumber(web);
		JSONArray numbers = JSON.parseArray(got(view, "onNumbers"));
		assertEquals("18957100001", numbers.getJSONObject(0).getString("Phone"));
		assertEquals(100, numbers.getJSONObject(0).getIntValue("Prestore"));
		// Picking a number locks it on the server under the plan item's ID, 101.
		assertEquals(Integer.valueOf(101), stubserver.Forms.of(server).phoneLocks.get("18957100001"));

		tap("选地址");
		AddressListDialog addr = ActionOrderTest.shown(web, AddressListDialog.class);
		ActionOrderTest.enabled(addr.getView().findViewById(R.id.btn_confirm)).performClick();
		JSONObject address = JSON.parseObject(got(view, "onAddress"));
		assertEquals("滨江区", address.getJSONObject("Area").getString("Title"));
		assertEquals("江南大道", address.getString("Keywords"));
		assertEquals(1, address.getJSONObject("Address").getIntValue("addressID"));
		tap("查看资源");
		AddressResourceDialog res = ActionOrderTest.shown(web, AddressResourceDialog.class);
		ActionOrderTest.children((ViewGroup) res.getView().findViewById(R.id.group_resources_wan), 2);
		res.dismiss();

		tap("选日期");
		ActionOrderTest.positive();
		assertTrue(got(view, "onDate").matches("\\d{4}-\\d{2}-\\d{2}"));
		tap("选时间");
		ActionOrderTest.positive();
		assertTrue(got(view, "onTime").matches("\\d{2}:\\d{2}"));

		// The billing picker is an alert list, and its first option comes back under
		// billingOption.
		tap("选预存方案（4G畅享129元）");
		shadowOf(ActionOrderTest.alert()).clickOnItem(0);
		assertEquals("预存300元送300元", JSON.parseObject(got(view, "onBilling")).getJSONObject("billingOption").getString("AgreementName"));
		tap("选附加包（未选套餐）");
		// Without a chosen plan, the add-on command only shows an alert.
		assertEquals("请先选择套餐", String.valueOf(shadowOf(ActionOrderTest.alert()).getMessage()));
		tap("选附加包（4G畅享129元）");
		CompoundSelectorDialog comp = ActionOrderTest.shown(web, CompoundSelectorDialog.class);
		ListView list = (ListView) comp.getView().findViewById(R.id.list_compounds);
		ActionOrderTest.filled(list);
		ActionOrderTest.clickItem(list, 0);
		comp.getView().findViewById(R.id.btn_confirm).performClick();
		assertEquals(1, JSON.parseArray(got(view, "onCompounds")).size());
	}

	@Test
	public void createOrderAndReceiptCommands() throws Exception {
		open("wangfang", "pad123", "orders");
		tap("查看订单 2026120100001 的凭证");
		Intent viewer = shadowOf(web).getNextStartedActivity();
		assertEquals(DocumentViewerActivity.class.getName(), viewer.getComponent().getClassName());
		DocumentViewerActivity doc = org.robolectric.Robolectric.buildActivity(DocumentViewerActivity.class, viewer).setup().get();
		doc.findViewById(R.id.btn_back).performClick();
		// The viewer's result is handed back to WebActivity, which then reloads the page once.
		shadowOf(web).receiveResult(viewer, shadowOf(doc).getResultCode(), null);
		assertEquals(1, shadowOf(view).getReloadInvocations());
		tap("为 陈晓 办理业务");
		ActionActivity a = next(web);
		// Acting for a customer opens ActionActivity filled with that customer's number and name.
		assertEquals("13700001111", ActionOrderTest.textOf(a, R.id.edit_businessnumber));
		assertEquals("陈晓", ActionOrderTest.textOf(a, R.id.text_customer_name));
	}

	@Test
	public void bridgeInThePageAndInTheWebDialog() throws Exception {
		open("wangfang", "pad123", "devices");
		script(view, "scanIDCard", "onBridgeIdcard");
		pickCard(web);
		JSONObject card = JSON.parseObject(URLDecoder.decode(got(view, "onBridgeIdcard"), "UTF-8"));
		assertEquals("330108199506182028", card.getString("idNumber"));
		uploaded(card.getJSONObject("imageIDCardFrontUrl"), 856);
		script(view, "showCamera", "onBridgePhoto");
		shoot(web);
		uploaded(JSON.parseObject(got(view, "onBridgePhoto")), 800);
		// the same page in the web dialog app://show_web opens
		tap("在弹窗中打开本页");
		WebContentDialog dlg = ActionOrderTest.shown(web, WebContentDialog.class);
		WebView page = (WebView) dlg.getView().findViewById(R.id.webview);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		script(page, "showCamera", "onBridgePhoto");
		// The camera dialog belongs to WebActivity even when the dialog's page asked for it, while
		// the answer goes to the dialog's page.
		shoot(web);
		uploaded(JSON.parseObject(got(page, "onBridgePhoto")), 800);
		// dismiss in the dialog's page closes only the dialog.
		script(page, "dismiss", "onBridgePhoto：{}");
		assertFalse(dlg.isAdded());
		// the page's dismiss closes WebActivity with its result
		script(view, "dismiss", "onBridgePhoto：{}");
		assertTrue(web.isFinishing());
		// In the screen's own page, dismiss finishes WebActivity with RESULT_OK and puts its
		// argument in the "data" extra.
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals("onBridgePhoto：{}", shadowOf(web).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void webDialogShowsOneLoadingDialogAndKeepsToItsPagesOrigin() throws Exception {
		open("wangfang", "pad123", "devices");
		tap("在弹窗中打开本页");
		WebView page = ActionOrderTest.page(web);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// a redirect starts the page again before the first start's loading dialog is up
		client.onPageStarted(page, url, null);
		client.onPageStarted(page, url, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, web.getFragmentManager().getFragments().stream().filter(f -> f instanceof LoadingDialog).count());
		client.onPageFinished(page, url);
		ActionOrderTest.answered(web);
		// the server's pages load in the dialog, where their script reaches the bridge; another site's do not
		assertFalse(client.shouldOverrideUrlLoading(page, server.address() + "/index.php/wap/guide"));
		assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/"));
		// and so in the screen itself
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.address() + "/index.php/wap/guide"));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/"));
	}

	@Test
	public void dateAndTimeCommandsWithAnEmptyParameter() throws Exception {
		open("wangfang", "pad123", "pickers");
		// An empty title parameter must still open the picker and bring an answer.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://select_date?callback=onDate&title="));
		shadowOf(Looper.getMainLooper()).idle();
		ActionOrderTest.positive();
		assertTrue(got(view, "onDate").matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "app://select_time?callback=onTime&title="));
		shadowOf(Looper.getMainLooper()).idle();
		ActionOrderTest.positive();
		assertTrue(got(view, "onTime").matches("\\d{2}:\\d{2}"));
	}
}
