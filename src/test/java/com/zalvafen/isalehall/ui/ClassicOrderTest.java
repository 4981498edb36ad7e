/*
 * Robolectric tests that drive the classic order form and the home screens that feed it (number
 * list, plan list, product library, lent devices) against the stub server, from the pad login
 * through submission to the order in the submitted list. Each test reaches the next screen with
 * next(), fills the form through ActionOrderTest's helpers, and checks both the views and the
 * server's stored orders, locks, files and IMEI states. The main field links login and listed(),
 * so listed() works only after icon() or a test has set it. hold() delays one kind of server
 * answer and countDown or release() lets it go, which lets tests make an answer arrive after the
 * screen that asked for it has moved on or been destroyed.
 */
package com.zalvafen.isalehall.ui;

import static com.zalvafen.isalehall.ui.ActionOrderTest.alert;
import static com.zalvafen.isalehall.ui.ActionOrderTest.children;
import static com.zalvafen.isalehall.ui.ActionOrderTest.clickItem;
import static com.zalvafen.isalehall.ui.ActionOrderTest.enabled;
import static com.zalvafen.isalehall.ui.ActionOrderTest.filled;
import static com.zalvafen.isalehall.ui.ActionOrderTest.photo;
import static com.zalvafen.isalehall.ui.ActionOrderTest.pickAddress;
import static com.zalvafen.isalehall.ui.ActionOrderTest.positive;
import static com.zalvafen.isalehall.ui.ActionOrderTest.shown;
import static com.zalvafen.isalehall.ui.ActionOrderTest.text;
import static com.zalvafen.isalehall.ui.ActionOrderTest.textIn;
import static com.zalvafen.isalehall.ui.ActionOrderTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.OrderInfo;
import com.zalvafen.isalehall.net.ProductInfo;
import com.zalvafen.isalehall.ui.dlg.IDCardListDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;
import com.zalvafen.isalehall.ui.dlg.ProductFilterDialog;
import com.zalvafen.isalehall.ui.dlg.ProductInfoDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.Forms;
import stubserver.Products;

/** The classic order (OrderCreationActivity and ui.form), started as the home icons start it. */
@Config(qualifiers = OrdersTest.PAD)
public class ClassicOrderTest extends AppTestBase {

	/**
	 * The pad user's main screen, set by icon() or directly by a test; listed() reads it to open
	 * the order list.
	 */
	MainActivity main;

	/** Logs the pad user in and starts the screen the icon app:…name starts (MainGuideFragment's Intent). */
	<T extends Activity> T icon(Class<? extends Activity> cls) throws Exception {
		// mkdirs makes the screenshot folder, and does nothing if the folder already exists.
		new java.io.File("target/screenshots").mkdirs();
		main = OrdersTest.loginPad();
		// The Intent matches the one the home icon fires, so the screen starts with no extras,
		// just as a tap on the icon starts it.
		main.startActivity(new Intent(main, cls));
		return next(main);
	}

	/**
	 * The full classic order: customer from the central card scanner, plan, number, address,
	 * install date and time, a locked device, contact, agent and photo, then submission and the
	 * order's detail in the list.
	 */
	@Test
	public void newOrderIconFormIsSubmittedAndListed() throws Exception {
		OrderCreationActivity a = icon(OrderCreationActivity.class);
		final View cust = a.findViewById(R.id.frag_customer_info);
		View plan = a.findViewById(R.id.frag_plan_info);
		// the customer from the shop's central ID-card scanner, with the card's photos
		cust.findViewById(R.id.btn_read_idcard).performClick();
		// The card dialog's list fills from the scanner asynchronously, so filled waits for rows
		// before the first card is tapped.
		final ListView cards = (ListView) shown(a, IDCardListDialog.class).getView().findViewById(R.id.list);
		filled(cards);
		shadowOf(cards).performItemClick(0);
		// Filling the customer from the picked card finishes later, so the test polls until the
		// card number shows.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return textIn(cust, R.id.text_idcard).equals("330108199506182028");
			}
		});
		ActionOrderTest.pickPlan(a, plan, 0);
		plan.findViewById(R.id.btn_select_number).performClick();
		ActionOrderTest.pickNumber(a);
		// The selected-number group must hold exactly the one picked number before the address is
		// chosen.
		children((ViewGroup) plan.findViewById(R.id.group_selected_numbers), 1);
		// the picked address keeps its ID through the refresh that follows the pick
		pickAddress(a, plan.findViewById(R.id.btn_select_address));
		assertTrue(a.orderInfo.address.ID != 0);
		// Both pickers are confirmed with their preset values through the positive button.
		plan.findViewById(R.id.text_install_date).performClick();
		positive();
		plan.findViewById(R.id.text_install_time).performClick();
		positive();
		// a device by its IMEI, locked
		ViewGroup devices = (ViewGroup) a.findViewById(R.id.frag_device_info).findViewById(R.id.group_items);
		devices.getChildAt(0).performClick();
		ProductInfoDialog pdt = shown(a, ProductInfoDialog.class);
		// The serial is typed as a prefix, so the IMEI list offers the matching devices and the
		// first one is taken.
		text(pdt.getView(), R.id.edit_serial, "8600000000000");
		ListView imeis = (ListView) pdt.getView().findViewById(R.id.list_imeis);
		filled(imeis);
		clickItem(imeis, 0);
		View confirm = enabled(pdt.getView().findViewById(R.id.btn_confirm));
		text(pdt.getView().findViewById(R.id.solo_edit_dealprice), R.id.edit_text, "5299");
		confirm.performClick();
		// The lock map then records the picked device's full IMEI with the value 101, checked
		// below.
		children(devices, 2);
		assertEquals(Integer.valueOf(101), Products.of(server).locks.get("860000000000011"));
		// contact and agent, price, remarks
		View extra = a.findViewById(R.id.frag_extra_info);
		// The contact name is already filled from the card that was read, before any typing.
		assertEquals("刘婷", textIn(extra, R.id.edit_contact_name));
		text(extra, R.id.edit_contact_tel, "13900001234");
		text(extra, R.id.edit_contact_address, "杭州市滨江区江南大道100号");
		text(extra, R.id.edit_agent, "钱进");
		text(extra, R.id.edit_agent_profile, "330106199202021234");
		photo(a, extra, R.id.group_card_front);
		text(a.findViewById(R.id.frag_remarks), R.id.edit_remarks, "老客户");
		// The suggested price is checked before the deal price field is overwritten with 5350,
		// which is what Amount must carry.
		assertEquals("¥5399.00", textOf(a, R.id.text_suggest_price));
		text(a.findViewById(R.id.frag_prices), R.id.edit_deal_price, "5350");
		ActionOrderTest.shot(a.findViewById(R.id.group_form_fragments), "classic_form");

		JSONObject info = submit(a);
		assertEquals("刘婷", info.getString("CustomerName"));
		assertEquals("钱进", info.getString("AgentName"));
		// The photo fields hold keys of files the stub server received, so each photo was uploaded
		// before the order was stored.
		assertTrue(server.files.containsKey(info.getString("CustomerPhotoBack")));
		assertTrue(server.files.containsKey(info.getString("AgentPhotoFront")));
		assertEquals("13900001234", info.getString("ContactTel"));
		assertEquals("滨江区", info.getString("SubAreaName"));
		assertEquals(5350f, info.getFloatValue("Amount"), 0.01);
		assertEquals("4G畅享129元", info.getJSONArray("PlanInfo").getJSONObject(0).getString("PlanName"));
		// After submission the locked IMEI's Status on the stub server is 2, and no number lock is
		// left behind.
		assertEquals(Integer.valueOf(2), Products.of(server).goods.getJSONObject(0).getJSONArray("IMEIs").getJSONObject(0).getInteger("Status"));
		assertTrue(Forms.of(server).phoneLocks.isEmpty());
		// The detail's first action must show 5 fields.
		ActionOrderTest.formShot(listed(info, 5), "classic_order_detail");
	}

	@Test
	public void refusedOrderStaysOpenLeavingSavesADraftAndClearingTheCacheRemovesIt() throws Exception {
		ActivityController<OrderCreationActivity> c = Robolectric.buildActivity(OrderCreationActivity.class,
				new Intent(OrdersTest.loginPad(), OrderCreationActivity.class)).setup();
		OrderCreationActivity a = c.get();
		text(a.findViewById(R.id.frag_customer_info), R.id.text_name, "孙丽");
		// The stored-order count is taken before the click so the refusal can be shown to add
		// nothing.
		int stored = server.orders.orders.size();
		a.findViewById(R.id.btn_submit).performClick();
		android.app.AlertDialog refused = alert();
		assertEquals("请选择终端、号码或套餐", String.valueOf(shadowOf(refused).getMessage()));
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Closing the refusal dialog leaves the form open with its data.
		assertFalse(a.isFinishing());
		assertEquals(stored, server.orders.orders.size());
		// back: the screen closes and keeps the order as a draft named by its creation time
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
		// The activity runs through pause, stop and destroy before the drafts are listed.
		c.pause().stop().destroy();
		String[] drafts = OrderInfo.listCachedOrders(a);
		assertEquals(1, drafts.length);
		// Only the first 8 characters, the yyyyMMdd part of the draft's name, are compared with
		// the current date.
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).substring(0, 8), drafts[0].substring(0, 8));
		assertEquals("孙丽", OrderInfo.openCachedOrder(a, drafts[0]).customer.Name);
		// settings: clear the cache
		main = MainActivity.getInstance();
		((ViewGroup) main.findViewById(R.id.group_tab_buttons)).getChildAt(4)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The fifth tab was chosen by a bare ACTION_DOWN touch, and the looper is idled so the
		// settings view is in place before its clear-cache button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btn_clean_cache).performClick();
		positive();
		// After the confirmed clear, the draft list is empty.
		assertEquals(0, OrderInfo.listCachedOrders(a).length);
	}

	@Test
	public void numberIconPicksNumbersIntoASoloCardOrder() throws Exception {
		NumberListActivity n = icon(NumberListActivity.class);
		NumberListDialog dlg = (NumberListDialog) n.getFragmentManager().findFragmentById(R.id.frag_number_list);
		// The banner must be hidden when the list is opened from the icon.
		assertFalse(dlg.isBannerVisible());
		ViewGroup cells = (ViewGroup) dlg.getView().findViewById(R.id.group_number_items);
		children(cells, 2);
		cells.getChildAt(0).performClick();
		ViewGroup picked = (ViewGroup) dlg.getView().findViewById(R.id.group_selecting_numbers);
		children(picked, 1);
		cells.getChildAt(1).performClick();
		children(picked, 2);
		// Only the second picked number's prefund is set; the first keeps the value it was loaded
		// with.
		text(picked.getChildAt(1), R.id.edit_prefund, "200");
		screenshot(n, "classic_number_list");
		dlg.getView().findViewById(R.id.btn_confirm).performClick();
		OrderCreationActivity a = next(n);
		assertEquals("选号码", textOf(a, R.id.text_title));
		children((ViewGroup) a.findViewById(R.id.group_selected_numbers), 2);
		// ¥300.00 is the suggested price with both numbers, the second at 200, and
		// PhoneInfo[1].Price checks that the 200 reached the server.
		assertEquals("¥300.00", textOf(a, R.id.text_suggest_price));
		text(a.findViewById(R.id.frag_customer_info), R.id.text_name, "周宁");
		JSONObject info = submit(a);
		assertEquals("号卡", info.getString("TypeName"));
		assertEquals(200f, info.getJSONArray("PhoneInfo").getJSONObject(1).getFloatValue("Price"), 0.01);
		assertTrue(Forms.of(server).phoneLocks.isEmpty());
		listed(info, 1);
	}

	@Test
	public void planIconPicksAPlanIntoAComboOrder() throws Exception {
		PlanListActivity p = icon(PlanListActivity.class);
		PlanListDialog dlg = (PlanListDialog) p.getFragmentManager().findFragmentById(R.id.frag_plan_list);
		ViewGroup tiles = (ViewGroup) dlg.getView().findViewById(R.id.group_type_items);
		children(tiles, 3);
		((ViewGroup) tiles.getChildAt(1)).getChildAt(0).performClick();
		// The plan list fills after a delay, so the looper runs 500 ms of scheduled work before
		// the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView items = (ListView) dlg.getView().findViewById(R.id.list_plans);
		filled(items);
		screenshot(p, "classic_plan_list");
		clickItem(items, 0);
		OrderCreationActivity a = next(p);
		assertEquals("办套餐", textOf(a, R.id.text_title));
		assertEquals("乐享89元", textOf(a, R.id.text_plan_title));
		text(a.findViewById(R.id.frag_customer_info), R.id.text_name, "吴凡");
		JSONObject info = submit(a);
		assertEquals("合约机", info.getString("TypeName"));
		// PlanID 201 ties the submitted order to the plan picked from the list.
		assertEquals(201, info.getJSONArray("PlanInfo").getJSONObject(0).getIntValue("PlanID"));
		listed(info, 1);
	}

	@Test
	public void goodsIconBrowsesFiltersAndBuysADevice() throws Exception {
		ProductLibraryActivity lib = icon(ProductLibraryActivity.class);
		GridView grid = (GridView) lib.findViewById(R.id.grid_products);
		// The first page gives 5 cells, the last being the load-more cell at position 4 that is
		// clicked next; that brings the count to 7.
		count(grid, 5);
		screenshot(lib, "product_grid");
		// the load-more cell brings the second page
		grid.performItemClick(null, 4, -1);
		count(grid, 7);
		// filter by brand; then a tap cancelled; then the brand taken off and a keyword given
		ViewGroup brands = filter(lib);
		brands.getChildAt(0).performClick();
		ActionOrderTest.shot(shown(lib, ProductFilterDialog.class), "product_filter");
		confirm(lib, R.id.btn_confirm);
		count(grid, 4);
		// Tapping the second brand and then leaving by the back button keeps the earlier filter,
		// so the first brand is still selected when the filter reopens.
		filter(lib).getChildAt(1).performClick();
		confirm(lib, R.id.btn_back);
		brands = filter(lib);
		assertTrue(brands.getChildAt(0).isSelected());
		// The first brand is deselected, so the keyword alone narrows the grid to 2.
		brands.getChildAt(0).performClick();
		text(shown(lib, ProductFilterDialog.class).getView(), R.id.edit_search, "Pura");
		confirm(lib, R.id.btn_confirm);
		count(grid, 2);
		// Position 0 with row id 7 opens that product's detail screen.
		grid.performItemClick(null, 0, 7);
		ProductDetailActivity d = next(lib);
		assertEquals("华为 Pura 70", textIn(d.findViewById(R.id.frag_info), R.id.text_title));
		ViewGroup tabs = (ViewGroup) d.findViewById(R.id.group_segments);
		children(tabs, 3);
		tabs.getChildAt(1).performClick();
		assertTrue(tabs.getChildAt(1).isSelected());
		// The second tab loads its HTML into the WebView, and the text checked must be part of it.
		assertTrue(shadowOf((WebView) d.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("12GB+256GB"));
		// a serial of another product is refused, one of this product taken at a deal price
		d.findViewById(R.id.text_serial).performClick();
		ProductInfoDialog pdt = shown(d, ProductInfoDialog.class);
		// A serial of another model is refused with an alert and the confirm button stays
		// disabled.
		text(pdt.getView(), R.id.edit_serial, "860000000000021");
		pdt.getView().findViewById(R.id.btn_check).performClick();
		assertEquals("UIM不属于所选机型", String.valueOf(shadowOf(alert()).getMessage()));
		assertFalse(pdt.getView().findViewById(R.id.btn_confirm).isEnabled());
		text(pdt.getView(), R.id.edit_serial, "860000000000072");
		pdt.getView().findViewById(R.id.btn_check).performClick();
		View confirm = enabled(pdt.getView().findViewById(R.id.btn_confirm));
		// The serial of this model enables confirm, and the device is taken at a deal price of
		// 4899.
		text(pdt.getView().findViewById(R.id.solo_edit_dealprice), R.id.edit_text, "4899");
		confirm.performClick();
		screenshot(d, "product_detail");
		d.findViewById(R.id.btn_buy_solo).performClick();
		OrderCreationActivity a = next(d);
		children((ViewGroup) a.findViewById(R.id.frag_device_info).findViewById(R.id.group_items), 2);
		// a bare phone: the remarks offer its tag once, however often the form refreshed
		text(a.findViewById(R.id.frag_extra_info), R.id.edit_contact_name, "郑洁");
		a.findViewById(R.id.frag_prices).findViewById(R.id.edit_deal_price).requestFocus();
		final ViewGroup tags = (ViewGroup) a.findViewById(R.id.group_tags);
		children(tags, 1);
		((ViewGroup) tags.getChildAt(0)).getChildAt(0).performClick();
		JSONObject info = submit(a);
		assertEquals(1, tags.getChildCount());
		assertEquals("裸机", info.getString("TypeName"));
		// The tag's text goes into Remarks with a space on each side.
		assertEquals(" 终端送货上门 ", info.getString("Remarks"));
		assertEquals(4899f, info.getFloatValue("Amount"), 0.01);
		// The bought IMEI, the second one of the seventh product, ends with Status 2.
		assertEquals(Integer.valueOf(2), Products.of(server).goods.getJSONObject(6).getJSONArray("IMEIs").getJSONObject(1).getInteger("Status"));
		listed(info, 1);
	}

	@Test
	public void lentDevicesPageByStateAndOneIsSold() throws Exception {
		main = OrdersTest.loginPad();
		((ViewGroup) main.findViewById(R.id.group_tab_buttons)).getChildAt(2)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The first page shows 5 rows and the load-more view adds 1, giving 6.
		ListView list = OrdersTest.list(main, 5);
		screenshot(main, "lending_list");
		((MainLendingFragment) main.detailFragments[2]).loadMoreView.performClick();
		list = OrdersTest.list(main, 6);
		// Each state segment reloads the list: one returned device and one sold device, each
		// checked by IMEI.
		OrdersTest.segment(main, "returned");
		list = OrdersTest.list(main, 1);
		assertEquals("860000000000073", textIn(list.getAdapter().getView(0, null, list), R.id.text_imei));
		OrdersTest.segment(main, "sold");
		list = OrdersTest.list(main, 1);
		assertEquals("860000000000014", textIn(list.getAdapter().getView(0, null, list), R.id.text_imei));
		OrdersTest.segment(main, "lent");
		list = OrdersTest.list(main, 5);
		// The sale button on the first lent row opens the form with that device.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_sale).performClick();
		OrderCreationActivity a = next(main);
		final ViewGroup devices = (ViewGroup) a.findViewById(R.id.frag_device_info).findViewById(R.id.group_items);
		children(devices, 2);
		// taken off the form and put back: a lent device is not locked, so it comes off freely
		devices.getChildAt(0).findViewById(R.id.btn_close).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return devices.getChildCount() == 1;
			}
		});
		devices.getChildAt(0).performClick();
		ProductInfoDialog pdt = shown(a, ProductInfoDialog.class);
		// The same device is added again by its full serial and confirmed once the check passes.
		text(pdt.getView(), R.id.edit_serial, "860000000000013");
		pdt.getView().findViewById(R.id.btn_check).performClick();
		enabled(pdt.getView().findViewById(R.id.btn_confirm)).performClick();
		children(devices, 2);
		text(a.findViewById(R.id.frag_customer_info), R.id.text_name, "冯涛");
		JSONObject info = submit(a);
		assertEquals("860000000000013", info.getJSONArray("GoodsInfo").getJSONObject(0).getString("IMEI"));
		// The sold IMEI, the third of the first product, ends with Status 2.
		assertEquals(Integer.valueOf(2), Products.of(server).goods.getJSONObject(0).getJSONArray("IMEIs").getJSONObject(2).getInteger("Status"));
		listed(info, 1);
	}

	@Test
	public void cardReadWithoutPhotosKeepsNoPhotosOfTheCardBefore() throws Exception {
		// The reader is bonded first so the app can find it; its socket's input is fed a key=value
		// record ending in a blank line.
		BluetoothDevice reader = DevicesTest.device("IDCReader");
		DevicesTest.bond(reader);
		// the reader hands back its photo in its own format, which the app can't draw
		shadowOf(reader.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(
				("Name=孙悦\nGender=女\nNation=汉\nBirthday=1992-04-05\nAddress=浙江省杭州市滨江区网商路599号\n"
						+ "Number=330108199204050021\nIssuingAuthority=杭州市公安局滨江分局\nValidityPeriod=2016.05.01-2026.05.01\n"
						+ "Picture=V0xUAAAAAAAA\n\n").getBytes("UTF-8"));
		OrderCreationActivity a = icon(OrderCreationActivity.class);
		final View cust = a.findViewById(R.id.frag_customer_info);
		cust.findViewById(R.id.btn_read_idcard).performClick();
		ListView cards = (ListView) shown(a, IDCardListDialog.class).getView().findViewById(R.id.list);
		filled(cards);
		shadowOf(cards).performItemClick(0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return textIn(cust, R.id.text_idcard).equals("330108199506182028");
			}
		});
		// The first card, taken from the central scanner, brings a front photo path.
		assertTrue(a.orderInfo.customer.IDCardPhotoFrontCachePath != null);
		// the next customer's card: the order keeps no photo of the card before
		cust.findViewById(R.id.btn_read_idcard).performClick();
		// The scan button reads the Bluetooth reader, which gives a new card number but no usable
		// photo, so an alert asks for a photo.
		enabled(shown(a, IDCardListDialog.class).getView().findViewById(R.id.btn_scan)).performClick();
		assertEquals("未能读出身份证照片信息，请拍照", String.valueOf(shadowOf(alert()).getMessage()));
		assertEquals("330108199204050021", textIn(cust, R.id.text_idcard));
		// Both photo paths are null, so no photo of the earlier card stays with the new customer.
		assertEquals(null, a.orderInfo.customer.IDCardPhotoFrontCachePath);
		assertEquals(null, a.orderInfo.customer.IDCardPhotoBackCachePath);
	}

	/**
	 * Under the German locale, where the decimal separator is a comma, the deal price field must
	 * be read and shown correctly.
	 */
	@Test
	@Config(qualifiers = "+de")
	public void dealPriceHoldingALonePointOrWrittenInACommaLocaleIsRead() throws Exception {
		NumberListActivity n = icon(NumberListActivity.class);
		NumberListDialog dlg = (NumberListDialog) n.getFragmentManager().findFragmentById(R.id.frag_number_list);
		ViewGroup cells = (ViewGroup) dlg.getView().findViewById(R.id.group_number_items);
		// With one number picked, the total and the deal price start at 100.
		children(cells, 1);
		cells.getChildAt(0).performClick();
		children((ViewGroup) dlg.getView().findViewById(R.id.group_selecting_numbers), 1);
		dlg.getView().findViewById(R.id.btn_confirm).performClick();
		OrderCreationActivity a = next(n);
		EditText price = (EditText) a.findViewById(R.id.edit_deal_price);
		// a lone point holds no price: the total, as for an empty field
		price.setText(".");
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(100f, a.orderInfo.dealPrice, 0.01);
		price.setText("95");
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// cleared, the field shows the deal price again in the locale's format at the next change:
		// the number's prefund, confirmed as its dialog shows it
		price.setText(null);
		// Confirming the prefund dialog unchanged keeps the prefund at 100 and refreshes the form,
		// which writes the deal price of 95 back as "95,00".
		a.findViewById(R.id.btn_change_prefund).performClick();
		positive();
		assertEquals(100f, a.orderInfo.numbers.get(0).Prefund, 0.01);
		assertEquals("95,00", price.getText().toString());
		price.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Reading "95,00" back gives 95, so the comma is taken as the decimal separator.
		assertEquals(95f, a.orderInfo.dealPrice, 0.01);
	}

	@Test
	public void lentDevicesKeepTheLastChosenStateWhenAnEarlierAnswerComesLast() throws Exception {
		main = OrdersTest.loginPad();
		// Only the lending request with state 2 is held; the first page loads normally.
		CountDownLatch sold = hold("getLendingPages", "state", "2");
		((ViewGroup) main.findViewById(R.id.group_tab_buttons)).getChildAt(2)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		OrdersTest.list(main, 5);
		OrdersTest.segment(main, "sold");
		OrdersTest.segment(main, "returned");
		ListView list = OrdersTest.list(main, 1);
		sold.countDown();
		// The wait is time-based: waitUntil polls until one second has passed, giving the released
		// answer time to arrive.
		final long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		// The list still shows the returned device, so the late sold answer was dropped.
		assertEquals("860000000000073", textIn(list.getAdapter().getView(0, null, list), R.id.text_imei));
	}

	@Test
	public void productDetailLeftWhileLoadingAndBoughtAtAClearedDealPrice() throws Exception {
		main = OrdersTest.loginPad();
		Intent detail = new Intent(main, ProductDetailActivity.class).putExtra("data", new ProductInfo(Products.of(server).goods.getJSONObject(6)));
		// left before its tabs arrive
		CountDownLatch tabs = hold("getGoodsInfo", "id", "7");
		Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().pause().stop().destroy();
		tabs.countDown();
		final long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		// the deal price cleared: the device goes in at its list price
		main.startActivity(detail);
		ProductDetailActivity d = next(main);
		d.findViewById(R.id.text_serial).performClick();
		ProductInfoDialog pdt = shown(d, ProductInfoDialog.class);
		text(pdt.getView(), R.id.edit_serial, "860000000000072");
		pdt.getView().findViewById(R.id.btn_check).performClick();
		enabled(pdt.getView().findViewById(R.id.btn_confirm)).performClick();
		// Emptying the deal price field before buying makes the order carry the product's price of
		// 4999.
		text(d.findViewById(R.id.frag_info), R.id.edit_deal_price, "");
		d.findViewById(R.id.btn_buy_solo).performClick();
		// The order is read from the Intent the buy button starts, without opening the form.
		OrderInfo order = (OrderInfo) shadowOf(d).getNextStartedActivity().getSerializableExtra("data");
		assertEquals(4999f, order.products.get(0).dealPrice, 0.01);
	}

	// ---- steps

	static void count(final GridView grid, final int n) throws Exception {
		// Polls until the grid's adapter holds exactly n cells.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == n;
			}
		});
	}

	/** Opens the product filter and returns its first section's options once loaded. */
	static ViewGroup filter(Activity lib) throws Exception {
		// The dialog loads its sections after it opens, so the wait for both sections must come
		// before any option is read.
		lib.findViewById(R.id.btn_filter).performClick();
		ViewGroup sections = (ViewGroup) shown(lib, ProductFilterDialog.class).getView().findViewById(R.id.group_content);
		children(sections, 2);
		return (ViewGroup) sections.getChildAt(0).findViewById(R.id.group_items);
	}

	static void confirm(Activity lib, int button) throws Exception {
		shown(lib, ProductFilterDialog.class).getView().findViewById(button).performClick();
		// Idling the main looper lets the dialog's dismissal and the grid's reload start before
		// the next count check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Submits the form, waits for the success dialog, closes it and returns the stored order's orderInfo. */
	static JSONObject submit(OrderCreationActivity a) throws Exception {
		// The count taken before the click lets the new order be found at index stored, since the
		// server appends each order.
		int stored = server.orders.orders.size();
		a.findViewById(R.id.btn_submit).performClick();
		android.app.AlertDialog done = alert();
		// The dialog must have the success title; the form finishes only after its positive button
		// is clicked and the looper is idled.
		assertEquals("成功", String.valueOf(shadowOf(done).getTitle()));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(stored + 1, server.orders.orders.size());
		return server.orders.orders.getJSONObject(stored).getJSONObject("orderInfo");
	}

	/** The order heads the submitted orders of the list; opens it and waits for its fields. */
	OrderActivity listed(final JSONObject info, int fields) throws Exception {
		// Submitted orders are read through main, so main must be set by icon() or the test.
		main.selectTab("orderList", "submitted");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) main.findViewById(R.id.list);
				// The list must hold more than one row and start with this order's SN, because the
				// list may still show older data while it reloads.
				return list != null && list.getCount() > 1
						&& info.getString("SN").equals(textIn(list.getAdapter().getView(0, null, list), R.id.text_order_sn));
			}
		});
		ListView list = (ListView) main.findViewById(R.id.list);
		// The plan type label shows the type name followed by a space.
		assertEquals(info.getString("TypeName") + " ", textIn(list.getAdapter().getView(0, null, list), R.id.text_plan_type));
		screenshot(main, "classic_order_list");
		// Opens the first row and returns its detail, whose first action must hold the given
		// number of fields.
		OrderActivity order = OrdersTest.open(main, list, 0, 1);
		ViewGroup action = (ViewGroup) ((ViewGroup) order.findViewById(R.id.layout_actions)).getChildAt(0);
		assertEquals(fields, ((ViewGroup) action.findViewById(R.id.group_content)).getChildCount());
		return order;
	}

	@Test
	public void planPickerTurnedWhileItsPlansLoad() throws Exception {
		ActivityController<OrderCreationActivity> c = Robolectric.buildActivity(OrderCreationActivity.class,
				new Intent(OrdersTest.loginPad(), OrderCreationActivity.class)).setup();
		// The plan request is held by name alone, with no parameter to match.
		CountDownLatch plans = hold("getPlanList", null, null);
		c.get().findViewById(R.id.frag_plan_info).findViewById(R.id.btn_select_plan).performClick();
		shown(c.get(), PlanListDialog.class);
		// the pad turned: the screen and the picker are made again, the first picker's plans come late
		c.recreate();
		// Releasing the answer after recreation sends it to the picker that was destroyed, while
		// the new picker fills its 3 type tiles.
		release(plans);
		children((ViewGroup) shown(c.get(), PlanListDialog.class).getView().findViewById(R.id.group_type_items), 3);
		c.pause().stop().destroy();
	}

	@Test
	public void productDialogsSurviveTheScreenTurning() throws Exception {
		ProductLibraryActivity lib = icon(ProductLibraryActivity.class);
		// the filter opens once the first page is in
		count((GridView) lib.findViewById(R.id.grid_products), 5);
		filter(lib);
		lib = ActionOrderTest.turn(lib);
		confirm(lib, R.id.btn_confirm);
		// The looper is idled so the dialog is added before the second turn.
		new ProductInfoDialog(null).show(lib.getFragmentManager(), null);
		shadowOf(Looper.getMainLooper()).idle();
		lib = ActionOrderTest.turn(lib);
		shown(lib, ProductInfoDialog.class).dismiss();
	}

	/** Lets the held answer go and runs the main looper for the time the answer takes to come back. */
	static void release(CountDownLatch latch) throws Exception {
		// The latch is counted down first, then for 2 seconds the main looper is idled every 10 ms
		// so the answer and any work it posts get handled.
		latch.countDown();
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
	}
}
