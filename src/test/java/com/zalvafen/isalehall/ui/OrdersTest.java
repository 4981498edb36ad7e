/*
 * Robolectric tests of the order screens, run against the shared server from AppTestBase. They
 * cover the pad order list with its segments, paging and search, and the phone list with its
 * status picker. They also cover the order detail with its edit dialogs, resubmit and cancel, the
 * older detail and receipt screens, and lists that keep the last filter when answers arrive out of
 * order. Each test logs in with storeLogin and launch, then drives views by clicks. Loads finish
 * asynchronously, so every check waits through the list, open, waitText and waitDialog helpers.
 * Assertions read both the views and the server's stored orders through info.
 */
package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.joanzapata.pdfview.PDFView;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.ResultCallback;

import utility.ImageAsyncLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class OrdersTest extends AppTestBase {

	/**
	 * Resource qualifiers for a landscape 1024x768dp screen. Tests marked with it get the pad
	 * layouts and MainActivity; tests without it use the default configuration.
	 */
	static final String PAD = "w1024dp-h768dp-land";

	/** Opens the orders tab (rejected orders first) and returns its list. */
	static ListView padOrders(MainActivity main) throws Exception {
		// The orders tab is the second child of the tab group.
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.group_tab_buttons);
		// A bare ACTION_DOWN at (0,0) is dispatched to that button instead of performClick.
		tabs.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The list counts as ready only once it holds 2 orders, the rejected orders this pad
		// account has on the server.
		return list(main, 2);
	}

	static MainActivity loginPad() throws Exception {
		// Every pad test signs in as the same account, so the server's seeded orders match the
		// counts asserted in each test.
		storeLogin("wangfang", "pad123");
		return launch();
	}

	/** Waits for the activity's order list to hold rows orders, and returns it. */
	static ListView list(final Activity activity, final int rows) throws Exception {
		// Each check looks the list up anew, and so does the return. A list view created after the
		// wait began is therefore still found.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(R.id.list);
				// Footer views, such as the paging footer, are subtracted, so rows counts only
				// orders.
				return list != null && list.getCount() - list.getFooterViewsCount() == rows;
			}
		});
		return (ListView) activity.findViewById(R.id.list);
	}

	static void segment(Activity main, String tag) {
		main.findViewById(R.id.group_segments).findViewWithTag(tag).performClick();
	}

	/** Opens the order at position of the list and waits until its actions are shown. */
	static OrderActivity open(MainActivity main, ListView list, int position, final int actions) throws Exception {
		// A null view and id 0 are enough for the list's click handler to start OrderActivity,
		// which next then takes from main.
		list.performItemClick(null, position, 0);
		final OrderActivity order = next(main);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for visible content and an exact count of action frames means the order
				// has loaded and rendered. Callers pass 3 for the order with three frames and 0
				// for the order with none.
				return order.findViewById(R.id.group_content).getVisibility() == View.VISIBLE
						&& ((ViewGroup) order.findViewById(R.id.layout_actions)).getChildCount() == actions;
			}
		});
		return order;
	}

	static void waitText(final Activity root, final int id, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The check uses contains rather than equals, so labels or prefixes around the
				// value do not break it.
				return ((TextView) root.findViewById(id)).getText().toString().contains(text);
			}
		});
	}

	static JSONObject info(long id) throws Exception {
		// Reads the server-side orderInfo record of order id, so a test can check what the app
		// actually sent, not only what the screen shows.
		return server.orders.find(id).getJSONObject("orderInfo");
	}

	@Test
	@Config(qualifiers = PAD)
	public void padOrderListFiltersPagesSearchesAndOpens() throws Exception {
		MainActivity main = loginPad();
		ListView list = padOrders(main);
		assertEquals("2026121600016", ((OrderInfo) list.getItemAtPosition(0)).SN);
		// The all segment shows a first page of 10 orders.
		segment(main, "all");
		list(main, 10);
		((MainOrdersFragment) main.getFragmentManager().findFragmentById(R.id.group_content)).footerView.performClick();
		list(main, 12);
		screenshot(main, "orders_pad");
		((EditText) main.findViewById(R.id.edit_keywords)).setText("孙悦");
		// A customer-name search must narrow the list to exactly one order.
		main.findViewById(R.id.btn_search).performClick();
		assertEquals("2026120500005", ((OrderInfo) list(main, 1).getItemAtPosition(0)).SN);

		((EditText) main.findViewById(R.id.edit_keywords)).setText("");
		segment(main, "submitted");
		// Orders in the submitted segment open in WebActivity on the server's orderinfo page,
		// which ends with the order's SN, and not in OrderActivity.
		list(main, 2).performItemClick(null, 0, 0);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").contains("/index.php/api/Storewap/orderinfo/") && page.getStringExtra("url").endsWith("/sn/2026120700007"));
		// The queue button also opens a web page, on the acclist endpoint.
		main.findViewById(R.id.btn_queue).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").contains("/index.php/api/storewap/acclist/"));
	}

	@Test
	public void phoneOrderListOpensTheOrderPageAndItsPdf() throws Exception {
		storeLogin("liqiang", "phone123");
		LiteActivity lite = launch();
		lite.findViewById(R.id.btn_order).performClick();
		// Before any status is picked, the phone list shows a single order.
		ListView list = list(lite, 1);
		assertEquals("2026121300013", ((OrderInfo) list.getItemAtPosition(0)).SN);
		lite.findViewById(R.id.btn_status).performClick();
		// Item 5 of the status picker makes the button read 全部订单, all orders, and makes the list
		// hold 3 orders.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
		list(lite, 3);
		assertEquals("全部订单", ((TextView) lite.findViewById(R.id.btn_status)).getText().toString());
		screenshot(lite, "orders_phone");

		list.performItemClick(null, 2, 0);
		WebActivity web = next(lite);
		String url = web.getIntent().getStringExtra("url");
		assertTrue(url.endsWith("/sn/2026120200002"));
		// The test downloads the page itself rather than render it. If the HTML names the order's
		// customer, the URL points to that order.
		InputStream in = new URL(url).openStream();
		// With the \A delimiter, Scanner returns the whole stream as one token.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html.contains("周婷"));
		// The first quoted link ending in .pdf is taken as the agreement file the page offers.
		Matcher pdf = Pattern.compile("href=\"(http[^\"]*\\.pdf)\"").matcher(html);
		assertTrue(pdf.find());
		WebView webView = (WebView) web.findViewById(R.id.webview);
		// The link is handed to the WebView's client as a tap would be. The client must start
		// PDFViewerActivity rather than load the link in the page.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pdf.group(1));
		final PDFViewerActivity viewer = next(web);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The viewer counts as done once the PDFView has loaded a document of one page.
				return ((PDFView) viewer.findViewById(R.id.pdf_content)).getPageCount() == 1;
			}
		});
		screenshot(viewer, "pdf_viewer");
	}

	@Test
	@Config(qualifiers = PAD)
	public void rejectedOrderShowsItsPartsTakesEditsAndIsResubmitted() throws Exception {
		MainActivity main = loginPad();
		// Row 1 of the rejected list is the order with three action frames.
		final OrderActivity order = open(main, padOrders(main), 1, 3);
		assertEquals("审核退回", ((TextView) order.findViewById(R.id.text_status)).getText().toString());
		assertEquals(View.VISIBLE, order.findViewById(R.id.group_foot).getVisibility());
		// The order has two receipt rows, the second action is titled 宽带安装, and the first action
		// shows 6 field rows.
		assertEquals(2, ((ViewGroup) order.findViewById(R.id.linear_receipt_content)).getChildCount());
		ViewGroup actions = (ViewGroup) order.findViewById(R.id.layout_actions);
		assertEquals("宽带安装", ((TextView) actions.getChildAt(1).findViewById(R.id.text_title)).getText().toString());
		assertEquals(6, ((ViewGroup) actions.getChildAt(0).findViewById(R.id.group_content)).getChildCount());
		screenshot(order, "order_detail");

		order.findViewById(R.id.btn_modify_customer_info).performClick();
		// waitDialog returns only a dialog opened after the click.
		Dialog dlg = waitDialog();
		((EditText) dlg.findViewById(R.id.text_name)).setText("陈晓明");
		dlg.findViewById(R.id.btn_confirm).performClick();
		// The confirmed name must reach the header of the order screen.
		waitText(order, R.id.text_customer_name, "陈晓明");

		order.findViewById(R.id.btn_modify_base_info).performClick();
		dlg = waitDialog();
		((EditText) dlg.findViewById(R.id.edit_contact_tel)).setText("13711112222");
		dlg.findViewById(R.id.btn_confirm).performClick();
		waitText(order, R.id.text_contacttelphone, "13711112222");

		// The modify dialog of the second action frame holds a note and that action's form; row 3
		// of the form gets a new value.
		actions.getChildAt(1).findViewById(R.id.btn_Modify).performClick();
		dlg = waitDialog();
		((EditText) dlg.findViewById(R.id.edit_note)).setText("改到周末上门");
		ViewGroup form = (ViewGroup) dlg.findViewById(R.id.linear_actionform).findViewById(R.id.group_content);
		((EditText) form.getChildAt(3).findViewById(R.id.edit_text)).setText("hz1001new");
		dlg.findViewById(R.id.btn_confirm).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The frame is read anew on every check, because the actions layout is rebuilt
				// once the edit is saved.
				View frame = ((ViewGroup) order.findViewById(R.id.layout_actions)).getChildAt(1);
				return frame != null && ((TextView) frame.findViewById(R.id.text_remark)).getText().toString().equals("改到周末上门");
			}
		});
		actions = (ViewGroup) order.findViewById(R.id.layout_actions);
		// After the rebuild, the rows are taken from the new layout.
		ViewGroup rows = (ViewGroup) actions.getChildAt(1).findViewById(R.id.group_content);
		assertEquals("hz1001new", ((TextView) rows.getChildAt(3).findViewById(R.id.text_data)).getText().toString());
		// Rows 0 and 1 were not touched and must keep their values, so saving one field did not
		// blank the others.
		assertEquals("杭州市滨江区江南大道100号3幢", ((TextView) rows.getChildAt(0).findViewById(R.id.text_data)).getText().toString());
		// Row 1 shows the date and the time joined by two tabs.
		assertEquals("2026-12-20\t\t09:30:00", ((TextView) rows.getChildAt(1).findViewById(R.id.text_data)).getText().toString());

		// Resubmitting closes the order screen; afterwards, order 1001 has status 1 on the server.
		order.findViewById(R.id.btn_resubmit).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return order.isFinishing();
			}
		});
		assertEquals(1, info(1001).getIntValue("Status"));
	}

	static Dialog waitDialog() throws Exception {
		// The newest dialog is recorded before waiting, so a dialog that was already open is not
		// mistaken for the new one.
		final Dialog before = ShadowDialog.getLatestDialog();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Requiring btn_confirm skips dialogs without the edit layout.
				return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	@Config(qualifiers = PAD)
	public void rejectedOrderIsCancelledAndOtherStatusMovesAndEditsAreRefused() throws Exception {
		MainActivity main = loginPad();
		// Row 0 has no action frames; cancelling it closes the screen and leaves order 1016 with
		// status 10.
		final OrderActivity order = open(main, padOrders(main), 0, 0);
		order.findViewById(R.id.btn_cancelorder).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return order.isFinishing();
			}
		});
		assertEquals(10, info(1016).getIntValue("Status"));

		// These four calls go straight to the OrderInfo API without the UI. Each stores its
		// outcome in its own slot through answer, and the wait checks all four slots because the
		// callbacks may arrive in any order.
		final String[] answers = new String[4];
		OrderInfo.postUpdateOrderStatus("2026121600016", 1, answer(answers, 0));
		OrderInfo.postUpdateOrderStatus("2026121300013", 10, answer(answers, 1));
		OrderInfo.postUpdateOrderStatus("2026120100001", 4, answer(answers, 2));
		JSONObject edit = new JSONObject();
		edit.put("orderInfo", new JSONObject().fluentPut("ID", "1003").fluentPut("ContactName", "某人"));
		OrderInfo.postUpdateOrder(edit, answer(answers, 3));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return answers[3] != null && answers[0] != null && answers[1] != null && answers[2] != null;
			}
		});
		// Each refusal carries the server's reason. Only returned orders can be changed,
		// resubmitted or cancelled, and this rule covers both the status move on the cancelled
		// order and the edit of order 1003. Only one's own orders can be changed, and only
		// resubmit or cancel moves are allowed.
		assertEquals("只有退回修改的订单可以修改、重新提交或撤销", answers[0]);
		assertEquals("只能修改自己的订单", answers[1]);
		assertEquals("只能重新提交或撤销订单", answers[2]);
		assertEquals("只有退回修改的订单可以修改、重新提交或撤销", answers[3]);
		// The refused calls left all three server records as they were.
		assertEquals(10, info(1016).getIntValue("Status"));
		assertEquals(3, info(1013).getIntValue("Status"));
		assertEquals("吴磊", info(1003).getString("ContactName"));
	}

	static ResultCallback<Object> answer(final String[] answers, final int i) {
		return new ResultCallback<Object>() {
			public void onResult(Boolean succeed, String message, Object data) {
				// A success is stored as ok and a failure as the server's message, so assertions
				// compare plain strings; slot i stays null until the callback runs.
				answers[i] = succeed ? "ok" : message;
			}
		};
	}

	@Test
	@Config(qualifiers = PAD)
	public void oldDetailScreenShowsAnOrderAndOpensItsReceipt() throws Exception {
		MainActivity main = loginPad();
		ListView list = padOrders(main);
		segment(main, "succeed");
		// In the succeed segment, the sixth row is the order that is then shown in the older
		// detail screen.
		OrderInfo listed = (OrderInfo) list(main, 6).getItemAtPosition(5);
		assertEquals("2026120500005", listed.SN);
		Intent start = new Intent(main, OrderDetailActivity.class).putExtra("data", listed);
		// OrderDetailActivity is built directly, with the listed OrderInfo as its data extra.
		final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, start).setup().get();
		waitText(detail, R.id.text_order_sn, "2026120500005");
		assertEquals("孙悦", ((TextView) detail.findViewById(R.id.edit_customer_name)).getText().toString());
		assertEquals("光宽带 300M", ((TextView) detail.findViewById(R.id.edit_plan_name)).getText().toString());
		screenshot(detail, "order_detail_old");

		detail.findViewById(R.id.btn_show_receipt).performClick();
		DocumentViewerActivity viewer = next(detail);
		assertFalse(viewer.isFinishing());
		WebView web = (WebView) viewer.findViewById(R.id.web_content);
		assertEquals(View.VISIBLE, web.getVisibility());
		// The receipt file name starts with the order's SN, and the page the server generated
		// names the customer.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/receipts/2026120500005-10051.html"));
		assertTrue(new String(server.files.get("/receipts/2026120500005-10051.html"), "UTF-8").contains("孙悦"));
	}

	@Test
	@Config(qualifiers = PAD)
	public void detailShowsEachActionInItsColourAndPartsLackingValues() throws Exception {
		// The seeded order 1001 is changed on the server before login. Its detail then loads with
		// no package name, no agreement name and no address, and with a back photo the server
		// cannot serve.
		JSONArray data = server.orders.find(1001).getJSONArray("data");
		data.getJSONObject(0).getJSONObject("fields").getJSONArray("compound").getJSONObject(1).remove("PackageName");
		data.getJSONObject(1).getJSONObject("fields").getJSONObject("agreement").remove("AgreementName");
		JSONObject owner = data.getJSONObject(2).getJSONObject("fields").getJSONObject("owner");
		owner.remove("CustomerAddress");
		owner.put("CustomerPhotoBack", "/uploads/seed-1001-owner-back.jpg"); // not on the server: an error page comes back
		MainActivity main = loginPad();
		ViewGroup frames = (ViewGroup) open(main, padOrders(main), 1, 3).findViewById(R.id.layout_actions);
		String[] colours = { "#3C8DBC", "#00A65A", "#E08E0B" };
		// Each of the three action frames paints its banner in its own colour, in frame order.
		for (int i = 0; i < colours.length; i++)
			assertEquals(Color.parseColor(colours[i]), ((GradientDrawable) frames.getChildAt(i).findViewById(R.id.group_banner).getBackground()).getColor().getDefaultColor());
		// Missing values show as empty text or as a bare label, never as null.
		assertEquals("流量包10G", row(frames, 0, 5, R.id.text_data));
		assertEquals("", row(frames, 1, 2, R.id.text_data));
		assertEquals("姓名：陈晓", row(frames, 2, 1, R.id.text_Name));
		assertEquals("地址：", row(frames, 2, 1, R.id.text_Address));

		// Images load one after another, so once a task started now is done the error page has come back.
		final boolean[] loaded = new boolean[1];
		// onPostExecute runs on the main thread, so loaded becomes true only after the looper has
		// delivered the task's result.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				loaded[0] = true;
			}
		}.execute();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return loaded[0];
			}
		});
		View card = ((ViewGroup) frames.getChildAt(2).findViewById(R.id.group_content)).getChildAt(1);
		// The front image loaded and stays VISIBLE, while the back, which got an error page, is
		// left INVISIBLE.
		assertEquals(View.VISIBLE, ((ImageAsyncLoader) card.findViewById(R.id.image_card_front)).getImageView().getVisibility());
		assertEquals(View.INVISIBLE, ((ImageAsyncLoader) card.findViewById(R.id.image_card_back)).getImageView().getVisibility());
	}

	/** The text of view id in the row of the action frame's parts. */
	static String row(ViewGroup frames, int frame, int row, int id) {
		// Frames and rows are child indexes: frame selects an action frame, and row selects a
		// child of its group_content.
		View part = ((ViewGroup) frames.getChildAt(frame).findViewById(R.id.group_content)).getChildAt(row);
		return ((TextView) part.findViewById(id)).getText().toString();
	}

	@Test
	@Config(qualifiers = PAD)
	public void padOrderListKeepsTheLastSegmentWhenAnEarlierAnswerComesFirst() throws Exception {
		MainActivity main = loginPad();
		padOrders(main);
		// The latch holds back the getOrders answer for status 4, which is the last segment picked
		// below.
		CountDownLatch succeed = hold("getOrders", "status", "4");
		segment(main, "all");
		segment(main, "succeed");
		final MainOrdersFragment orders = (MainOrdersFragment) main.getFragmentManager().findFragmentById(R.id.group_content);
		// Once loading has ended, the earlier all-orders answer has landed. Only then is the held
		// answer released, and the list must end on the six succeed orders.
		waitUntil(() -> !orders.uiIsLoading());
		succeed.countDown();
		assertEquals("2026120500005", ((OrderInfo) list(main, 6).getItemAtPosition(5)).SN);
	}

	@Test
	public void phoneOrderListKeepsTheLastStatusWhenAnEarlierAnswerComesFirst() throws Exception {
		storeLogin("liqiang", "phone123");
		LiteActivity lite = launch();
		lite.findViewById(R.id.btn_order).performClick();
		list(lite, 1);
		// The held answer again belongs to the last pick, item 3.
		CountDownLatch succeed = hold("getOrders", "status", "4");
		// Item 5 is picked first and item 3 last, each through a freshly opened picker dialog.
		for (int item : new int[] { 5, 3 }) {
			lite.findViewById(R.id.btn_status).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		}
		final LiteOrdersFragment orders = (LiteOrdersFragment) lite.getFragmentManager().findFragmentById(R.id.group_content);
		// Once the first answer has ended loading, the held answer is released, and the list must
		// show the single order of the last pick.
		waitUntil(() -> !orders.uiIsLoading());
		succeed.countDown();
		assertEquals("2026120200002", ((OrderInfo) list(lite, 1).getItemAtPosition(0)).SN);
	}
}
