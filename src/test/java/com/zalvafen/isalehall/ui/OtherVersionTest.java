/*
 * Robolectric tests, on a landscape pad configuration, of OrderListActivity with its queue polling
 * and its history, settings, apps and chat dialogs. They also cover dialogs that hand their
 * results back to callers through listeners, and the signing of agreements before an order is
 * submitted. openList logs in, posts orders straight through OrderInfo and starts the list by an
 * Intent. poll advances the main looper one second of its clock at a time, because the screens
 * poll once a second, and calls wraps a server endpoint to count its requests. Several steps are
 * borrowed from ActionOrderTest and SessionTest.
 */
package com.zalvafen.isalehall.ui;

import static com.zalvafen.isalehall.ui.ActionOrderTest.alert;
import static com.zalvafen.isalehall.ui.ActionOrderTest.children;
import static com.zalvafen.isalehall.ui.ActionOrderTest.positive;
import static com.zalvafen.isalehall.ui.ActionOrderTest.shot;
import static com.zalvafen.isalehall.ui.ActionOrderTest.shown;
import static com.zalvafen.isalehall.ui.ActionOrderTest.text;
import static com.zalvafen.isalehall.ui.ActionOrderTest.textIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.common.Hints;
import com.zalvafen.isalehall.net.Account;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.OrderQueueInfo;
import com.zalvafen.isalehall.ui.dlg.AppsDialog;
import com.zalvafen.isalehall.ui.dlg.ChattingDialog;
import com.zalvafen.isalehall.ui.dlg.ChoosePhotoResult;
import com.zalvafen.isalehall.ui.dlg.HistoryOrdersDialog;
import com.zalvafen.isalehall.ui.dlg.LoginDialog;
import com.zalvafen.isalehall.ui.dlg.MessageDialog;
import com.zalvafen.isalehall.ui.dlg.SettingsDialog;
import com.zalvafen.isalehall.ui.dlg.SubmitResultDialog;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;
import com.zalvafen.isalehall.ui.widgets.OrderStatusView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

import network.ResultCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.OtherVersion;
import stubserver.StubServer;

/** The screens of the other version (today's orders and its dialogs), the dialogs offered to callers, agreement signing. */
@Config(qualifiers = "w1024dp-h768dp-land")
public class OtherVersionTest extends AppTestBase {

	@Test
	public void todaysOrdersMoveUpTheQueue() throws Exception {
		final OrderListActivity list = openList("赵一", "钱二");
		final ListView rows = (ListView) list.findViewById(R.id.list);
		// Two orders were posted, so the wait needs both rows and a queue entry for each SN.
		poll(() -> rows.getChildCount() == 2 && list.mapOrderQueueInfo.size() == 2);
		// behind the company's order in progress and its two waiting orders, newest first
		assertEquals("钱二", list.data.get(0).CustomerName);
		// Both orders start at status 2: the newer one is ranked 4 of 4 and the older one 3 of 3.
		assertEquals("2 4/4", queue(list, 0));
		assertEquals("2 3/3", queue(list, 1));
		// Progress is (total − rank) / total, so rank 4 of 4 gives 0.
		assertEquals(0f, status(rows, 0).getProgress(), 0);
		// Shortening the server's service time to 400 ms lets the queue advance within the polling
		// waits.
		OtherVersion.of(server).serviceMillis = 400;
		poll(() -> list.mapOrderQueueInfo.get(list.data.get(0).SN).Rank <= 2);
		OrderQueueInfo moved = list.mapOrderQueueInfo.get(list.data.get(0).SN);
		// At rank 2 of 4, the expected progress is (4 − 2) / 4 = 0.5.
		assertEquals((4f - moved.Rank) / 4, status(rows, 0).getProgress(), 0);
		// The status views animate toward their progress, so they are drawn to the target before
		// the screenshot.
		settle(rows);
		screenshot(list, "order_list_queue");
		// When the older order reaches status 4, its progress is full: 1.
		poll(() -> queue(list, 1).startsWith("4 "));
		assertEquals(1f, status(rows, 1).getProgress(), 0);
		settle(rows);
		screenshot(list, "order_list_done");

		// A tapped row opens OrderActivity with that order's ID as orderid.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		OrderActivity order = next(list);
		assertEquals(list.data.get(1).ID, order.getIntent().getLongExtra("orderid", 0));
		// The add button opens ActionActivity, and the classic-mode button opens MainActivity and
		// finishes the list.
		list.findViewById(R.id.btn_add).performClick();
		assertTrue(next(list) instanceof ActionActivity);
		list.findViewById(R.id.btn_go_classic_mode).performClick();
		assertTrue(next(list) instanceof MainActivity);
		assertTrue(list.isFinishing());
	}

	@Test
	public void historyDialogAsksOnceAndPagesTheOrders() throws Exception {
		OrderListActivity list = openList();
		// Counting starts before the dialog opens, so exactly one getOrders request proves the
		// dialog asks only once for its first list.
		int[] asked = calls("getOrders");
		list.findViewById(R.id.btn_history).performClick();
		HistoryOrdersDialog history = shown(list, HistoryOrdersDialog.class);
		final ListView rows = (ListView) history.getView().findViewById(R.id.list);
		// rejected orders first (the pad's MainOrdersFragment default)
		poll(() -> rows.getAdapter().getCount() == 2 + 1);
		assertEquals(1, asked[0]);
		history.getView().findViewWithTag("all").performClick();
		poll(() -> rows.getAdapter().getCount() == 10 + 1);
		// Clicking the footer at position 10 loads the next page, bringing the list from 10 orders
		// to 12.
		rows.getAdapter().getView(10, null, rows).performClick();
		poll(() -> rows.getAdapter().getCount() == 12 + 1);
		// Searching by a phone number leaves a single order.
		text(history.getView(), R.id.edit_keywords, "13700001111");
		history.getView().findViewById(R.id.btn_search).performClick();
		poll(() -> rows.getAdapter().getCount() == 1 + 1);
		shot(history, "history_orders");
		ActionOrderTest.clickItem(rows, 0);
		OrderActivity order = next(list);
		// Tapping the found order opens OrderActivity for order 1001.
		assertEquals(1001, order.getIntent().getLongExtra("orderid", 0));
	}

	@Test
	public void settingsAppsAndChatDialogsOfTheOrderList() throws Exception {
		OrderListActivity list = openList();
		list.findViewById(R.id.btn_config).performClick();
		SettingsDialog settings = shown(list, SettingsDialog.class);
		assertEquals("wangfang", textIn(settings.getView(), R.id.text_account));
		shot(settings, "settings_dialog");
		settings.getView().findViewById(R.id.btn_clean_cache).performClick();
		// The clean-cache confirmation must be accepted; the toast then reports the cleared size,
		// such as 1.23 KB or 4.50 MB.
		positive();
		assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+\\.\\d\\d [KM]B"));
		// One hint is cleared first, so the reset can be seen to restore it.
		Hints.clearHint(list, "order_list");
		settings.getView().findViewById(R.id.btn_reset_hints).performClick();
		assertEquals("操作指南已重设", String.valueOf(shadowOf(alert()).getMessage()));
		assertFalse(Hints.isHintCleared(list, "order_list"));
		settings.getView().findViewById(R.id.btn_aboutus).performClick();
		WebView about = (WebView) shown(list, WebContentDialog.class).getView().findViewById(R.id.webview);
		// The about page is loaded from the server's about endpoint with the signed-in user's id,
		// 101, in its path.
		assertTrue(shadowOf(about).getLastLoadedUrl().startsWith(server.address() + "/index.php/api/storewap/about/client/touch/userid/101/"));
		shown(list, WebContentDialog.class).dismiss();
		settings.dismiss();

		list.findViewById(R.id.btn_apps).performClick();
		AppsDialog apps = shown(list, AppsDialog.class);
		ViewGroup cells = (ViewGroup) apps.getView().findViewById(R.id.group_content);
		// The apps grid must show 7 cells.
		children(cells, 7);
		shot(apps, "apps_dialog");
		((ViewGroup) cells.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(ProductLibraryActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		apps.dismiss();

		// Chat polling is counted from before the dialog opens.
		int[] asked = calls("getChatMessages");
		list.findViewById(R.id.btn_chat).performClick();
		ChattingDialog chat = shown(list, ChattingDialog.class);
		final ListView messages = (ListView) chat.getView().findViewById(R.id.list);
		// The dialog shows 2 messages, and sending one makes 3.
		poll(() -> messages.getAdapter().getCount() == 2);
		text(chat.getView(), R.id.edit_chat, "今天排队的人多吗？");
		chat.getView().findViewById(R.id.btn_send).performClick();
		poll(() -> messages.getAdapter().getCount() == 3);
		shot(chat, "chatting_dialog");
		chat.dismiss();
		// After dismiss, five more looper seconds pass without a new getChatMessages request.
		int before = asked[0];
		for (int i = 0; i < 5; i++)
			poll(() -> true);
		// the dialog's polling ended with it
		assertEquals(before, asked[0]);

		// without an account the dialog closes its screen
		setStatic(Account.class, "currentAccount", null);
		list.findViewById(R.id.btn_apps).performClick();
		// The finish is posted to the looper, so it is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void dialogsOfferedToCallersHandBackTheirResults() throws Exception {
		storeLogin("wangfang", "pad123");
		MainActivity main = launch();
		final Account[] logged = new Account[1];
		// The listener receives the account that logged in.
		LoginDialog login = new LoginDialog();
		login.setOnLoginSucceedListener(acc -> logged[0] = acc);
		login.show(main.getFragmentManager(), null);
		shown(main, LoginDialog.class);
		text(login.getView(), R.id.edit_account, "liqiang");
		text(login.getView(), R.id.edit_password, "wrong");
		login.getView().findViewById(R.id.btn_login).performClick();
		// A wrong password shows the error, and the form stays shown.
		poll(() -> textIn(login.getView(), R.id.err_login).equals("用户名或密码错误"));
		assertTrue(login.getView().findViewById(R.id.group_content).isShown());
		shot(login, "login_dialog");
		text(login.getView(), R.id.edit_password, "phone123");
		login.getView().findViewById(R.id.btn_login).performClick();
		poll(() -> logged[0] != null);
		// The right password reports the account and removes the dialog.
		assertEquals("liqiang", logged[0].Account);
		assertFalse(login.isAdded());

		final Boolean[] choice = new Boolean[2];
		ChoosePhotoResult photo = new ChoosePhotoResult();
		// The listener gets whether the camera was chosen, so picking the album yields false.
		photo.setOnUserChooseListener(camera -> choice[0] = camera);
		photo.show(main.getFragmentManager(), null);
		shot(shown(main, ChoosePhotoResult.class), "choose_photo_dialog");
		photo.getView().findViewById(R.id.btn_photoalbum).performClick();
		assertEquals(Boolean.FALSE, choice[0]);

		SubmitResultDialog result = new SubmitResultDialog();
		// A failed result shows the failed group and hides the succeed group.
		result.setSucceed(false);
		result.setMessate("号码已被他人锁定");
		result.setUseYesOrNo(true);
		// With yes/no buttons enabled, yes reports true to the listener.
		result.setOnUserConfrimListener(yes -> choice[1] = yes);
		result.show(main.getFragmentManager(), null);
		shot(shown(main, SubmitResultDialog.class), "submit_result_dialog");
		assertTrue(result.getView().findViewById(R.id.group_failed).isShown());
		assertFalse(result.getView().findViewById(R.id.group_succeed).isShown());
		assertEquals("号码已被他人锁定", textIn(result.getView(), R.id.text_message));
		result.getView().findViewById(R.id.btn_yes).performClick();
		assertEquals(Boolean.TRUE, choice[1]);

		MessageDialog message = new MessageDialog("套餐说明", "每月 129 元，含 30GB 流量");
		// A message dialog built from a title and content shows that content.
		message.show(main.getFragmentManager(), null);
		shot(shown(main, MessageDialog.class), "message_dialog");
		assertEquals("每月 129 元，含 30GB 流量", textIn(message.getView(), R.id.text_content));
		message.getView().findViewById(R.id.btn_close).performClick();
		// dismiss commits a fragment transaction, which the looper must run before isAdded turns
		// false.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(message.isAdded());
	}

	@Test
	public void companyThatPreProcessesAgreementsSignsTheirSheets() throws Exception {
		// 西湖营业厅 pre-processes agreements
		storeLogin("zhangmin", "west123");
		// The account that logs in belongs to a company that has agreements signed before
		// submission.
		Activity lite = launch();
		// the home screen pauses as the new one comes, as on a device: its ad timer stops at once
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, lite, "performPause");
		lite.startActivity(new Intent(lite, ActionActivity.class));
		final ActionActivity a = next(lite);
		// A broadband new-install order is added, with the customer, an address and a service time
		// filled in.
		View card = ActionOrderTest.add(a, "宽带新装", true, 0);
		ActionOrderTest.fillCustomer(a);
		text(card, R.id.edit_install_address, "杭州市西湖区文三路100号");
		ActionOrderTest.pickServiceTime(card);
		a.findViewById(R.id.btn_submit).performClick();
		// The first alert after submit is confirmed, which leads to the agreement checker.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog checker = alert();
		// the broadband agreement goes with the order's action
		assertTrue(checker.getListView().isItemChecked(1));
		assertFalse(checker.getListView().isItemChecked(2));
		shadowOf(checker).clickOnItem(2);
		shot(checker.getWindow().getDecorView(), "agreement_checker");
		checker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ShadowActivity.IntentForResult[] signing = new ShadowActivity.IntentForResult[1];
		// Each started activity is taken in turn until one carries the gzSignature action.
		poll(() -> (signing[0] = shadowOf(a).getNextStartedActivityForResult()) != null && "gzSignature".equals(signing[0].intent.getAction()));
		// The server's signing job lists two PDF URLs, joined by a comma, one for each checked
		// agreement.
		JSONObject job = server.orders.signatures.getJSONObject(signing[0].intent.getStringExtra("id"));
		String sn = job.getString("SN");
		assertEquals(server.address() + "/agreements/" + sn + "-13.pdf," + server.address() + "/agreements/" + sn + "-17.pdf", job.getString("Url"));

		String signed = server.address() + "/signa/signed/" + signing[0].intent.getStringExtra("id") + ".pdf";
		// Signing is answered with RESULT_OK and the signed file's URL in img_url.
		shadowOf(a).receiveResult(signing[0].intent, Activity.RESULT_OK, new Intent().putExtra("img_url", signed));
		AlertDialog done = alert();
		assertEquals("事前签名完毕", String.valueOf(shadowOf(done).getMessage()));
		// The server stores that URL as the SignPath of the order's receipt.
		assertEquals(signed, stubserver.Orders.receipt(server.orders.findBySN(sn), job.getIntValue("ReceiptID")).getString("SignPath"));
		// the screen stays until the user has seen it
		assertFalse(a.isFinishing());
		// The screen closes only once the confirmation's positive button is pressed.
		SessionTest.press(done, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void leftAndReopenedWithinTheSecondTheListKeepsOnePoll() throws Exception {
		final OrderListActivity list = openList("赵一");
		poll(() -> list.mapOrderQueueInfo.size() == 1);
		// Requests are counted from a queue state that has already settled.
		int[] asked = calls("listOrderStatus");
		// Pausing and resuming at once must not leave a second polling loop running.
		new Instrumentation().callActivityOnPause(list);
		new Instrumentation().callActivityOnResume(list);
		// Each round runs one second of looper clock, gives the network threads 200 ms of real
		// time to answer, then delivers their results.
		for (int second = 0; second < 5; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// one poll at the return, then one a second
		assertTrue(asked[0] + " polls", asked[0] <= 6);
	}

	// ---- steps

	/** Logs the pad user in, submits an order for each customer, and starts the screen as its callers do: by an Intent. */
	static OrderListActivity openList(String... customers) throws Exception {
		storeLogin("wangfang", "pad123");
		// Each order is posted straight through OrderInfo and must succeed before the next one is
		// posted; a failure leaves done false until waitUntil gives up.
		MainActivity main = launch();
		for (String customer : customers) {
			final boolean[] done = new boolean[1];
			// The customer name is placed into the JSON text unescaped, so a name must not contain
			// a quote.
			OrderInfo.postOrderJson(JSON.parseObject("{\"orderInfo\":{\"CustomerName\":\"" + customer + "\",\"Amount\":100},"
					+ "\"data\":[{\"action\":{\"Type\":2,\"Price\":100},\"fields\":{}}]}"), new ResultCallback<Object>() {
				public void onResult(Boolean succeed, String message, Object data) {
					done[0] = succeed;
				}
			});
			waitUntil(() -> done[0]);
		}
		main.startActivity(new Intent(main, OrderListActivity.class));
		return next(main);
	}

	/** "status rank/total" of the row's order as the screen last heard it. */
	static String queue(OrderListActivity list, int row) {
		// The entry is looked up by the row's SN, and it is null until a queue answer for that
		// order has arrived, so callers poll first.
		OrderQueueInfo q = list.mapOrderQueueInfo.get(list.data.get(row).SN);
		return q.Status + " " + q.Rank + "/" + q.Total;
	}

	static OrderStatusView status(ListView rows, int row) {
		return (OrderStatusView) rows.getChildAt(row).findViewById(R.id.status);
	}

	/** Draws the rows' status views frame after frame: the drawn progress must reach the target. */
	static void settle(ListView rows) throws Exception {
		// progress_drawing is the private value the view animates toward getProgress.
		Field drawn = OrderStatusView.class.getDeclaredField("progress_drawing");
		drawn.setAccessible(true);
		for (int row = 0; row < rows.getChildCount(); row++) {
			OrderStatusView view = status(rows, row);
			// The bitmap takes the view's size, so the rows must be laid out, because
			// Bitmap.createBitmap rejects a width or height of 0.
			Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
			// 200 draws leave enough frames for the animation to reach its target.
			for (int i = 0; i < 200; i++)
				view.draw(canvas);
			assertEquals(view.getProgress(), (Float) drawn.get(view), 0);
		}
	}

	/** Counts the app's calls of the stand-in's endpoint from now on. */
	@SuppressWarnings("unchecked")
	static int[] calls(String name) throws Exception {
		Field f = StubServer.class.getDeclaredField("apis");
		f.setAccessible(true);
		// The handler registered under this name is read before it is replaced, so every request
		// is counted and still answered by that handler.
		final StubServer.Api api = ((Map<String, StubServer.Api>) f.get(server)).get(name);
		final int[] count = new int[1];
		server.api(name, r -> {
			count[0]++;
			return api.handle(r);
		});
		// The live array is returned, so callers read the count as it stands at any later moment.
		return count;
	}

	/** Runs the main looper a second of its clock at a time (the screens poll each second) until the condition holds. */
	static void poll(Callable<Boolean> condition) throws Exception {
		// The limit is 20 seconds of real time, not of looper clock.
		long end = System.currentTimeMillis() + 20000;
		do {
			// The deadline is checked before each step, and the condition is tested only after at
			// least one looper second has run.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The 20 ms sleep lets background threads deliver before the condition is checked.
			Thread.sleep(20);
		} while (!condition.call());
	}

	@Test
	public void historyShowsOnlyTheLastCategoryAskedFor() throws Exception {
		OrderListActivity list = openList();
		list.findViewById(R.id.btn_history).performClick();
		HistoryOrdersDialog history = shown(list, HistoryOrdersDialog.class);
		final ListView rows = (ListView) history.getView().findViewById(R.id.list);
		poll(() -> rows.getAdapter().getCount() == 2 + 1);
		// all orders, then the rejected ones again before the first answer is in: it comes first
		AtomicIntegerArray asked = new AtomicIntegerArray(2);
		// Requests to getOrders are recorded in asked, and the latch holds back an answer until it
		// is counted down.
		CountDownLatch rejected = ActionOrderTest.hold("getOrders", 1, asked);
		history.getView().findViewWithTag("all").performClick();
		// Each loop waits up to about 10 seconds for its request to be recorded.
		for (int i = 0; i < 1000 && asked.get(0) < 1; i++)
			Thread.sleep(10);
		history.getView().findViewWithTag("rejected").performClick();
		for (int i = 0; i < 1000 && asked.get(1) < 1; i++)
			Thread.sleep(10);
		// Releasing the latch 300 ms later lets the other answer land first.
		Thread.sleep(300);
		rejected.countDown();
		ActionOrderTest.settle(asked);
		// The list must end on the last category asked for: 2 rejected orders plus the footer row.
		assertEquals(2 + 1, rows.getAdapter().getCount());
	}

	@Test
	public void messageDialogComesBackWithItsTextWhenTheSystemMakesItsScreenAgain() throws Exception {
		// A bare Activity hosts the dialog, so only the dialog's own state is tested.
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		new MessageDialog("套餐说明", "每月 129 元，含 30GB 流量").show(screen.get().getFragmentManager(), null);
		shown(screen.get(), MessageDialog.class);
		// turned: the screen and its dialog are made again
		screen.recreate();
		MessageDialog message = shown(screen.get(), MessageDialog.class);
		assertEquals("套餐说明", textIn(message.getView(), R.id.text_title));
		assertEquals("每月 129 元，含 30GB 流量", textIn(message.getView(), R.id.text_content));
		// The controller is taken through pause, stop and destroy at the end.
		screen.pause().stop().destroy();
	}
}
