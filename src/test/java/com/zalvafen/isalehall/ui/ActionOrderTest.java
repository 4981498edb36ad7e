package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.bluetooth.IDCardInfo;
import com.zalvafen.isalehall.net.Address;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.ActionSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;
import com.zalvafen.isalehall.ui.dlg.AddressResourceDialog;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.CompoundSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.LoadMemberDialog;
import com.zalvafen.isalehall.ui.dlg.LoadingDialog;
import com.zalvafen.isalehall.ui.dlg.MessageDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;
import com.zalvafen.isalehall.ui.dlg.ProductInfoDialog;
import com.zalvafen.isalehall.ui.dlg.WebContentDialog;
import com.zalvafen.isalehall.ui.dlg.WebJavascriptInterface;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Forms;
import stubserver.Products;
import stubserver.StubServer;

/** The form-based order (ActionActivity), its inputs and pickers, run on the pad UI. */
@Config(qualifiers = "w1024dp-h768dp-land")
public class ActionOrderTest extends AppTestBase {

	MainActivity main;

	ActionActivity open() throws Exception {
		storeLogin("wangfang", "pad123");
		main = launch();
		// What the guide icon app:…actions starts.
		main.startActivity(new Intent(main, ActionActivity.class));
		return next(main);
	}

	WebActivity web() throws Exception {
		storeLogin("wangfang", "pad123");
		main = launch();
		// What a guide icon with a server page starts.
		Intent itnt = new Intent(main, WebActivity.class);
		itnt.putExtra("url", server.address() + "/index.php/api/Storewap/index/number/13700001111");
		main.startActivity(itnt);
		return next(main);
	}

	@Test
	public void orderWithEveryFieldTypeIsSubmittedAndShown() throws Exception {
		ActionActivity a = open();
		ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		fillCustomer(a);
		a.findViewById(R.id.btn_check).performClick();
		visible(a.findViewById(R.id.group_detail), true);
		assertEquals("陈晓", textOf(a, R.id.text_customer_name));
		// plan, billing option, compound, number, password twice
		View card = add(a, "4G套餐办理", false, 0);
		pickPlan(a, card, 0);
		billing(card);
		compound(a, card, 0);
		card.findViewById(R.id.btn_select_number).performClick();
		pickNumber(a);
		ViewGroup fields = (ViewGroup) card.findViewById(R.id.group_content);
		text(fields.getChildAt(4), R.id.edit_text, "123456");
		text(fields.getChildAt(5), R.id.edit_text, "123456");
		assertEquals("¥430.00", total(a));
		// address, service time, single choice, agreement
		card = add(a, "宽带新装", true, 1);
		pickAddress(a, card.findViewById(R.id.btn_select_address));
		pickServiceTime(card);
		fields = (ViewGroup) card.findViewById(R.id.group_content);
		fields.getChildAt(2).findViewById(R.id.text_content).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		text(fields.getChildAt(3), R.id.edit_text, "宽带两年协议");
		// a device by its IMEI at a deal price
		card = add(a, "购机", false, 2);
		ProductInfoDialog pdt = device(a, card);
		text(pdt.getView(), R.id.edit_serial, "8600000000000");
		ListView imeis = (ListView) pdt.getView().findViewById(R.id.list_imeis);
		filled(imeis);
		clickItem(imeis, 0);
		View confirm = enabled(pdt.getView().findViewById(R.id.btn_confirm));
		text(pdt.getView().findViewById(R.id.solo_edit_dealprice), R.id.edit_text, "5299");
		shot(pdt, "product_info");
		confirm.performClick();
		children((ViewGroup) card.findViewById(R.id.group_items), 2);
		assertEquals("¥5729.00", total(a));
		// offer members and an ID card
		card = add(a, "融合成员加装", false, 3);
		card.findViewById(R.id.btn_select_number).performClick();
		LoadMemberDialog members = shown(a, LoadMemberDialog.class);
		filled((ListView) members.getView().findViewById(R.id.list_members));
		((CheckBox) members.getView().findViewById(R.id.btn_allselect)).setChecked(true);
		shot(members, "member_list");
		members.getView().findViewById(R.id.btn_confirm).performClick();
		children((ViewGroup) card.findViewById(R.id.group_selected_numbers), 3);
		text(card, R.id.text_name, "陈小明");
		text(card, R.id.text_idcard, "330106201001011234");
		text(card, R.id.text_address, "杭州市滨江区江南大道100号");
		formShot(a, "action_form");

		int stored = server.orders.orders.size();
		a.findViewById(R.id.btn_submit).performClick();
		AlertDialog offer = alert();
		assertEquals("是否进行事前签名？", String.valueOf(shadowOf(offer).getMessage()));
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(stored + 1, server.orders.orders.size());
		JSONObject fieldsStored = server.orders.orders.getJSONObject(stored).getJSONArray("data").getJSONObject(0).getJSONObject("fields");
		assertEquals("4G畅享129元", fieldsStored.getJSONObject("plan").getString("PlanItemName"));
		assertEquals(Integer.valueOf(2), Products.of(server).goods.getJSONObject(0).getJSONArray("IMEIs").getJSONObject(0).getInteger("Status"));

		main.selectTab("orderList", "submitted");
		shadowOf(Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.list);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		});
		screenshot(main, "action_order_list");
		clickItem(list, 0);
		OrderActivity order = next(main);
		ViewGroup shown = (ViewGroup) order.findViewById(R.id.layout_actions);
		children(shown, 4);
		assertEquals("5GB流量包", textIn(((ViewGroup) shown.getChildAt(0).findViewById(R.id.group_content)).getChildAt(2), R.id.text_data));
		formShot(order, "action_order_detail");
	}

	@Test
	public void requiredFieldLeftEmptyStopsTheSubmit() throws Exception {
		ActionActivity a = open();
		View card = add(a, "宽带新装", true, 0);
		fillCustomer(a);
		text(card, R.id.edit_install_address, "杭州市滨江区江南大道100号");
		int stored = server.orders.orders.size();
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写安装时间", String.valueOf(shadowOf(alert()).getMessage()));
		assertEquals(stored, server.orders.orders.size());
		pickServiceTime(card);
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("是否进行事前签名？", String.valueOf(shadowOf(alert()).getMessage()));
		assertEquals(stored + 1, server.orders.orders.size());
	}

	@Test
	public void numberPickerLocksUnlocksAndFiltersFromPageOne() throws Exception {
		ActionActivity a = open();
		View card = add(a, "4G套餐办理", false, 0);
		card.findViewById(R.id.btn_select_number).performClick();
		NumberListDialog nums = shown(a, NumberListDialog.class);
		ViewGroup cells = (ViewGroup) nums.getView().findViewById(R.id.group_number_items);
		children(cells, 12);
		// a new rank filter asks for its first page
		nums.getView().findViewById(R.id.btn_select_number_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		visible(nums.getView().findViewById(R.id.progress_loading), false);
		assertEquals(2, cells.getChildCount());
		cells.getChildAt(0).performClick();
		children((ViewGroup) nums.getView().findViewById(R.id.group_selecting_numbers), 1);
		shot(nums, "number_list");
		assertEquals(Integer.valueOf(101), Forms.of(server).phoneLocks.get("18957100001"));
		nums.getView().findViewById(R.id.btn_confirm).performClick();
		final ViewGroup rows = (ViewGroup) card.findViewById(R.id.group_selected_numbers);
		children(rows, 1);
		// a typed number, then both rows removed: the pool number is unlocked
		card.findViewById(R.id.btn_select_virtual_number).performClick();
		children(rows, 2);
		text(rows.getChildAt(1), R.id.text_virtual_number, "13912345678");
		rows.getChildAt(1).findViewById(R.id.btn_close).performClick();
		rows.getChildAt(0).findViewById(R.id.btn_close).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 0;
			}
		});
		assertTrue(Forms.of(server).phoneLocks.isEmpty());
	}

	@Test
	public void planPickerBillingOptionAndCompoundsFollowThePlan() throws Exception {
		ActionActivity a = open();
		View card = add(a, "4G套餐办理", false, 0);
		pickPlan(a, card, 0);
		billing(card);
		assertEquals("¥300.00", total(a));
		compound(a, card, 1);
		ViewGroup packages = (ViewGroup) card.findViewById(R.id.group_items);
		assertEquals("50.00", textIn(packages.getChildAt(0), R.id.edit_price));
		assertEquals("¥350.00", total(a));
		packages.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		positive();
		assertEquals("¥300.00", total(a));
		// another plan drops the billing option chosen for the first
		pickPlan(a, card, 1);
		assertEquals("乐享89元", textIn(card, R.id.text_plan_title));
		assertEquals("¥0.00", total(a));
	}

	@Test
	@Config(qualifiers = "w411dp-h731dp-port")
	public void refusedSerialsAndMissingFormKeys() throws Exception {
		// on a phone-sized screen (the phone layouts of the dialogs)
		ActionActivity a = open();
		// a Members field whose form has no isShowUim
		add(a, "副卡加装", false, 0);
		View card = add(a, "购机", false, 1);
		ProductInfoDialog pdt = device(a, card);
		View check = pdt.getView().findViewById(R.id.btn_check), confirm = pdt.getView().findViewById(R.id.btn_confirm);
		// locked by another user: the check fails
		Products.of(server).locks.put("860000000000012", 102);
		text(pdt.getView(), R.id.edit_serial, "860000000000012");
		check.performClick();
		answered(a);
		assertFalse(confirm.isEnabled());
		// an emptied deal price goes in at the suggested price
		text(pdt.getView(), R.id.edit_serial, "860000000000011");
		check.performClick();
		answered(a);
		text(pdt.getView().findViewById(R.id.solo_edit_dealprice), R.id.edit_text, "");
		confirm.performClick();
		children((ViewGroup) card.findViewById(R.id.group_items), 2);
		assertEquals("¥5499.00", total(a));
		assertEquals(Integer.valueOf(101), Products.of(server).locks.get("860000000000011"));
		screenshot(a, "action_phone");
	}

	@Test
	public void addressPickerKeepsThePagesKeywordsAndShowsResources() throws Exception {
		WebActivity web = web();
		web.dealUrl("app://select_address?callback=picked&city=571&area=57102&keywords=" + URLEncoder.encode("文三路", "UTF-8"));
		AddressListDialog dlg = shown(web, AddressListDialog.class);
		View ok = enabled(dlg.getView().findViewById(R.id.btn_confirm));
		assertEquals("文三路", textIn(dlg.getView(), R.id.edit_keywords));
		assertEquals("西湖区", textIn(dlg.getView(), R.id.text_area_title));
		children((ViewGroup) dlg.getView().findViewById(R.id.group_resources_tel), 1);
		shot(dlg, "address_list");
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:picked(") && js.contains("addressID\\u0022\\u003a4\\u007d"));
		// the resource dialog, twice
		for (int i = 0; i < 2; i++) {
			web.dealUrl("app://showAddressResources?areaID=571&siteID=11&addressID=1");
			AddressResourceDialog res = shown(web, AddressResourceDialog.class);
			children((ViewGroup) res.getView().findViewById(R.id.group_resources_wan), 2);
			res.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void webCreateOrderAndTheCrmPagesFillTheBusinessNumber() throws Exception {
		WebActivity web = web();
		web.dealUrl("app://createOrder?userType=1&crmInfo=" + URLEncoder.encode("{\"AccountNumber\":\"13300001234\","
				+ "\"CustomerName\":\"周婷\",\"IdentityName\":\"身份证\",\"IdentityNumber\":\"330106199202023456\"}", "UTF-8"));
		ActionActivity a = next(web);
		shown(a, ActionSelectorDialog.class).dismiss();
		assertEquals("13300001234", textOf(a, R.id.edit_businessnumber));
		assertEquals("周婷", textOf(a, R.id.text_customer_name));
		assertEquals(1, a.businessNumberInfo.getUserType());
		// the customer's detail page hands back the number picked on it
		a.businessNumberInfo.setUserType(2);
		a.findViewById(R.id.btn_detail).performClick();
		WebView view = page(a);
		String html = http(shadowOf(view).getLastLoadedUrl(), null);
		assertTrue(html, html.contains("app.dismiss('13300001234')"));
		((WebJavascriptInterface) shadowOf(view).getJavascriptInterface("app")).dismiss("13300001234");
		visible(a.findViewById(R.id.group_detail), true);
		assertEquals(1, a.businessNumberInfo.getUserType());
		// an unknown customer is created on the web form, then found
		text(a.getWindow().getDecorView(), R.id.edit_businessnumber, "330102199912120011");
		a.findViewById(R.id.btn_check).performClick();
		visible(a.findViewById(R.id.btn_create_customer), true);
		IDCardInfo card = new IDCardInfo();
		card.idNumber = "330102199912120011";
		Field f = a.businessNumberInfo.getClass().getDeclaredField("selectedCardInfo");
		f.setAccessible(true);
		f.set(a.businessNumberInfo, card);
		a.findViewById(R.id.btn_create_customer).performClick();
		String url = shadowOf(page(a)).getLastLoadedUrl();
		assertTrue(http(url, null).contains("value=\"330102199912120011\""));
		assertTrue(http(url, "CustomerName=" + URLEncoder.encode("孙悦", "UTF-8")
				+ "&IdentityNumber=330102199912120011&AccountNumber=18900001111").contains("已创建"));
		a.findViewById(R.id.btn_check).performClick();
		visible(a.findViewById(R.id.group_detail), true);
		assertEquals("孙悦", textOf(a, R.id.text_customer_name));
	}

	@Test
	public void emptiedFieldsStopTheSubmitAndAFailedLookupDropsTheCustomer() throws Exception {
		ActionActivity a = open();
		View card = add(a, "宽带新装", true, 0);
		fillCustomer(a);
		int stored = server.orders.orders.size();
		// the customer's name and the address typed, then cleared
		View cust = a.findViewById(R.id.group_customerInfo);
		text(cust, R.id.text_name, "");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写客户姓名", String.valueOf(shadowOf(alert()).getMessage()));
		text(cust, R.id.text_name, "陈晓");
		text(card, R.id.edit_install_address, "杭州市滨江区江南大道100号");
		text(card, R.id.edit_install_address, "");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写安装地址", String.valueOf(shadowOf(alert()).getMessage()));
		assertEquals(stored, server.orders.orders.size());
		// a number found, then another not found: the order does not carry the first customer
		a.findViewById(R.id.btn_check).performClick();
		visible(a.findViewById(R.id.group_detail), true);
		text(a.getWindow().getDecorView(), R.id.edit_businessnumber, "13799990000");
		a.findViewById(R.id.btn_check).performClick();
		visible(a.findViewById(R.id.btn_create_customer), true);
		text(card, R.id.edit_install_address, "杭州市滨江区江南大道100号");
		pickServiceTime(card);
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("是否进行事前签名？", String.valueOf(shadowOf(alert()).getMessage()));
		JSONObject crm = server.orders.orders.getJSONObject(stored).getJSONObject("crmInfo");
		assertEquals("13799990000", crm.getString("AccountNumber"));
		assertEquals(null, crm.getString("CustomerName"));
	}

	@Test
	public void emptyNumberRowsAndNoDeviceStopTheSubmit() throws Exception {
		ActionActivity a = open();
		View card = add(a, "4G套餐办理", false, 0);
		fillCustomer(a);
		int stored = server.orders.orders.size();
		pickPlan(a, card, 0);
		// a typed number left empty, then no number
		emptyRowThenNoRowStopTheSubmit(a, card, "13912345678");
		ViewGroup fields = (ViewGroup) card.findViewById(R.id.group_content);
		text(fields.getChildAt(4), R.id.edit_text, "123456");
		text(fields.getChildAt(5), R.id.edit_text, "123456");
		// a member number added and left empty, then no member
		card = add(a, "副卡加装", false, 1);
		emptyRowThenNoRowStopTheSubmit(a, card, "13912340000");
		// a device order with no device
		add(a, "购机", false, 2);
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("添加终端", String.valueOf(shadowOf(alert()).getMessage()));
		assertEquals(stored, server.orders.orders.size());
	}

	/** A typed number row left empty, then no row at all, stop the submit; then the number is typed in. */
	static void emptyRowThenNoRowStopTheSubmit(ActionActivity a, View card, String number) throws Exception {
		ViewGroup rows = (ViewGroup) card.findViewById(R.id.group_selected_numbers);
		card.findViewById(R.id.btn_select_virtual_number).performClick();
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择号码", String.valueOf(shadowOf(alert()).getMessage()));
		rows.getChildAt(0).findViewById(R.id.btn_close).performClick();
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择号码", String.valueOf(shadowOf(alert()).getMessage()));
		card.findViewById(R.id.btn_select_virtual_number).performClick();
		text(rows.getChildAt(0), R.id.text_virtual_number, number);
	}

	// ---- steps

	/** Adds the action named name (new customer tab if newTab) and returns its card, the index-th. */
	static View add(ActionActivity a, String name, boolean newTab, int index) throws Exception {
		if (index > 0)
			a.btnAdd.performClick();
		ActionSelectorDialog dlg = shown(a, ActionSelectorDialog.class);
		if (newTab)
			dlg.getView().findViewById(R.id.btn_actions_new_customer).performClick();
		ViewGroup grid = (ViewGroup) dlg.getView().findViewById(R.id.group_actions);
		visible(grid, true);
		children(grid, 1);
		shot(dlg, "action_selector");
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView b = (TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
			if (b.getText().toString().equals(name))
				b.performClick();
		}
		ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		children(actions, index + 1);
		return actions.getChildAt(index);
	}

	/** Takes the offered install date and time of a broadband card's service-time field. */
	static void pickServiceTime(View card) {
		card.findViewById(R.id.text_install_startdate).performClick();
		positive();
		card.findViewById(R.id.text_install_starttime).performClick();
		positive();
	}

	/** Business number and customer with both photos (taken through the camera dialog's callback). */
	static void fillCustomer(ActionActivity a) throws Exception {
		text(a.getWindow().getDecorView(), R.id.edit_businessnumber, "13700001111");
		View cust = a.findViewById(R.id.group_customerInfo);
		text(cust, R.id.text_name, "陈晓");
		text(cust, R.id.text_idcard, "330106199001011234");
		text(cust, R.id.text_address, "杭州市滨江区江南大道100号");
		for (int id : new int[] { R.id.group_card_front, R.id.group_card_back })
			photo(a, cust, id);
		final ImageView back = (ImageView) cust.findViewById(R.id.image_card_back);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return back.getDrawable() != null;
			}
		});
	}

	/** Picks plan tile `plan`, shows the description of its first item, then picks that item. */
	static void pickPlan(Activity a, View card, int plan) throws Exception {
		card.findViewById(R.id.btn_select_plan).performClick();
		PlanListDialog plans = shown(a, PlanListDialog.class);
		ViewGroup tiles = (ViewGroup) plans.getView().findViewById(R.id.group_type_items);
		children(tiles, 3);
		((ViewGroup) tiles.getChildAt(plan)).getChildAt(0).performClick();
		// the items load when the tiles' slide-out animation ends
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ListView items = (ListView) plans.getView().findViewById(R.id.list_plans);
		filled(items);
		shot(plans, "plan_list");
		items.getAdapter().getView(0, null, items).findViewById(R.id.btn_description).performClick();
		MessageDialog about = shown(a, MessageDialog.class);
		assertEquals(((PlanInfo.Item) items.getAdapter().getItem(0)).Description, textIn(about.getView(), R.id.text_content));
		about.dismiss();
		clickItem(items, 0);
	}

	static void billing(View card) throws Exception {
		card.findViewById(R.id.text_content).performClick();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	static void compound(ActionActivity a, View card, int item) throws Exception {
		card.findViewById(R.id.btn_add).performClick();
		CompoundSelectorDialog comp = shown(a, CompoundSelectorDialog.class);
		ListView list = (ListView) comp.getView().findViewById(R.id.list_compounds);
		filled(list);
		clickItem(list, item);
		shot(comp, "compound_selector");
		comp.getView().findViewById(R.id.btn_confirm).performClick();
	}

	static ProductInfoDialog device(ActionActivity a, View card) throws Exception {
		((ViewGroup) card.findViewById(R.id.group_items)).getChildAt(0).performClick();
		return shown(a, ProductInfoDialog.class);
	}

	/** The web dialog now showing. */
	static WebView page(Activity a) throws Exception {
		return (WebView) shown(a, WebContentDialog.class).getView().findViewById(R.id.webview);
	}

	static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	// ---- waiting and looking

	/** Takes a photo through the camera dialog opened by the view id (its callback gets a bitmap). */
	static void photo(Activity a, View root, int id) throws Exception {
		root.findViewById(id).performClick();
		CameraDialog cam = shown(a, CameraDialog.class);
		Field f = CameraDialog.class.getDeclaredField("callback");
		f.setAccessible(true);
		Bitmap bmp = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF90A4AE);
		((CameraDialog.Listener) f.get(cam)).onResult(bmp);
		cam.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the one number of the number picker shown and confirms it. */
	static void pickNumber(Activity a) throws Exception {
		NumberListDialog nums = shown(a, NumberListDialog.class);
		ViewGroup cells = (ViewGroup) nums.getView().findViewById(R.id.group_number_items);
		children(cells, 1);
		cells.getChildAt(0).performClick();
		children((ViewGroup) nums.getView().findViewById(R.id.group_selecting_numbers), 1);
		nums.getView().findViewById(R.id.btn_confirm).performClick();
	}

	/** Opens the address picker with the button, searches 江南大道 in the preset district and confirms the first address. */
	static void pickAddress(Activity a, View button) throws Exception {
		button.performClick();
		AddressListDialog addr = shown(a, AddressListDialog.class);
		final TextView area = (TextView) addr.getView().findViewById(R.id.text_area_title);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return area.getText().toString().equals("滨江区");
			}
		});
		text(addr.getView(), R.id.edit_keywords, "江南大道");
		addr.getView().findViewById(R.id.btn_search).performClick();
		enabled(addr.getView().findViewById(R.id.btn_confirm)).performClick();
	}

	static void until(Callable<Boolean> condition) throws Exception {
		waitUntil(condition);
	}

	/** Waits until a fragment of the class is resumed with its view in the activity and returns it. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(final Activity a, final Class<T> cls) throws Exception {
		final Object[] found = new Object[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : a.getFragmentManager().getFragments())
					if (cls.isInstance(f) && f.isResumed() && f.getView() != null)
						found[0] = f;
				return found[0] != null;
			}
		});
		return (T) found[0];
	}

	/** Waits until no loading dialog is showing (the request it covers has been answered). */
	static void answered(final Activity a) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : a.getFragmentManager().getFragments())
					if (f instanceof LoadingDialog)
						return false;
				return true;
			}
		});
	}

	static void visible(final View v, final boolean visible) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return v.isShown() == visible;
			}
		});
	}

	static View enabled(final View v) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return v.isEnabled();
			}
		});
		return v;
	}

	static void children(final ViewGroup g, final int n) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return g.getChildCount() >= n;
			}
		});
	}

	static void filled(final ListView list) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
	}

	static AlertDialog alert() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return dlg;
	}

	/** Presses the positive button of the latest dialog (an alert, a date or a time picker). */
	static void positive() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickItem(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	static void text(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	static String textIn(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String textOf(Activity a, int id) {
		return textIn(a.getWindow().getDecorView(), id);
	}

	static String total(ActionActivity a) {
		return textOf(a, R.id.text_total_price);
	}

	// ---- pictures

	/** Draws the whole scrolled content (not only the window) into target/screenshots/name.png. */
	static void formShot(Activity a, String name) throws Exception {
		shot((View) a.findViewById(R.id.layout_actions).getParent(), name);
	}

	static void shot(DialogFragment dlg, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		shot(dlg.getDialog().getWindow().getDecorView(), name);
	}

	static void shot(View v, String name) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFF0F0F0);
		v.draw(new Canvas(bmp));
		new java.io.File("target/screenshots").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// ---- pickers and late answers

	@Test
	public void addressSearchedBeforeTheCitiesHaveCome() throws Exception {
		WebActivity web = web();
		// the district picked once the cities have come searches the keywords
		AtomicIntegerArray areas = new AtomicIntegerArray(2);
		CountDownLatch cities = hold("getTelecomArea", 0, areas);
		web.dealUrl("app://select_address?callback=picked");
		AddressListDialog addr = shown(web, AddressListDialog.class);
		text(addr.getView(), R.id.edit_keywords, "江南大道");
		addr.getView().findViewById(R.id.btn_search).performClick();
		cities.countDown();
		enabled(addr.getView().findViewById(R.id.btn_confirm));
		assertEquals("滨江区", textIn(addr.getView(), R.id.text_area_title));
	}

	@Test
	public void pickersKeepOnlyTheLatestAnswer() throws Exception {
		WebActivity web = web();
		// the addresses of the district left come after those of the district picked
		AtomicIntegerArray found = new AtomicIntegerArray(2);
		CountDownLatch first = hold("getQueryAddress", 0, found);
		web.dealUrl("app://select_address?callback=picked&city=571&area=57101&keywords=" + URLEncoder.encode("杭州市", "UTF-8"));
		AddressListDialog addr = shown(web, AddressListDialog.class);
		until(() -> found.get(0) == 1);
		addr.getView().findViewById(R.id.btn_select_area).performClick();
		shadowOf(alert()).clickOnItem(1);
		final ListView list = (ListView) addr.getView().findViewById(R.id.list_address);
		filled(list);
		first.countDown();
		settle(found);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(4, ((Address) list.getAdapter().getItem(0)).ID);
		// the resources of the address left come after those of the address picked
		AtomicIntegerArray res = new AtomicIntegerArray(2);
		CountDownLatch auto = hold("getResourceConfirm", 0, res);
		addr.getView().findViewById(R.id.btn_select_area).performClick();
		shadowOf(alert()).clickOnItem(0);
		until(() -> list.getAdapter().getCount() == 3 && res.get(0) == 1);
		// 滨盛路 (site 12): one telephone resource, where the first address has two
		clickItem(list, 2);
		ViewGroup tel = (ViewGroup) addr.getView().findViewById(R.id.group_resources_tel);
		children(tel, 1);
		auto.countDown();
		settle(res);
		assertEquals(1, tel.getChildCount());
		// the districts of the city left come after those of the city picked
		AtomicIntegerArray dist = new AtomicIntegerArray(2);
		CountDownLatch ningbo = hold("getTelecomArea", 0, dist);
		addr.getView().findViewById(R.id.btn_select_city).performClick();
		shadowOf(alert()).clickOnItem(1);
		until(() -> dist.get(0) == 1);
		addr.getView().findViewById(R.id.btn_select_city).performClick();
		shadowOf(alert()).clickOnItem(0);
		until(() -> textIn(addr.getView(), R.id.text_area_title).equals("滨江区"));
		ningbo.countDown();
		settle(dist);
		assertEquals("滨江区", textIn(addr.getView(), R.id.text_area_title));
		addr.dismiss();
		// the old customers' actions come after the new customers' tab was chosen
		AtomicIntegerArray acts = new AtomicIntegerArray(2);
		CountDownLatch old = hold("getActionList", 0, acts);
		web.startActivity(new Intent(web, ActionActivity.class));
		ActionActivity a = next(web);
		ActionSelectorDialog dlg = shown(a, ActionSelectorDialog.class);
		until(() -> acts.get(0) == 1);
		dlg.getView().findViewById(R.id.btn_actions_new_customer).performClick();
		ViewGroup grid = (ViewGroup) dlg.getView().findViewById(R.id.group_actions);
		children(grid, 3);
		old.countDown();
		settle(acts);
		assertEquals(3, grid.getChildCount());
		assertEquals("宽带新装", ((TextView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0)).getText().toString());
	}

	@Test
	public void pickersSurviveTheScreenTurning() throws Exception {
		WebActivity web = web();
		web.dealUrl("app://select_address?callback=picked&city=571&area=57102&keywords=" + URLEncoder.encode("文三路", "UTF-8"));
		enabled(shown(web, AddressListDialog.class).getView().findViewById(R.id.btn_confirm));
		web = turn(web);
		// the picker made again by the system starts over; its choice only closes it
		AddressListDialog addr = shown(web, AddressListDialog.class);
		text(addr.getView(), R.id.edit_keywords, "江南大道");
		addr.getView().findViewById(R.id.btn_search).performClick();
		enabled(addr.getView().findViewById(R.id.btn_confirm)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(addr.isAdded());
		web.dealUrl("app://showAddressResources?areaID=571&siteID=11&addressID=1");
		children((ViewGroup) shown(web, AddressResourceDialog.class).getView().findViewById(R.id.group_resources_wan), 2);
		web = turn(web);
		children((ViewGroup) shown(web, AddressResourceDialog.class).getView().findViewById(R.id.group_resources_wan), 2);
		shown(web, AddressResourceDialog.class).dismiss();
		web.startActivity(new Intent(web, ActionActivity.class));
		ActionActivity a = next(web);
		children((ViewGroup) shown(a, ActionSelectorDialog.class).getView().findViewById(R.id.group_actions), 1);
		a = turn(a);
		// the selector made again by the system and the one the new screen opens: a pick in each
		for (Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof ActionSelectorDialog) {
				ViewGroup grid = (ViewGroup) f.getView().findViewById(R.id.group_actions);
				children(grid, 1);
				((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
			}
		children((ViewGroup) a.findViewById(R.id.layout_actions), 1);
	}

	/** Holds the call-th call (from 0) of the stand-in's endpoint until the latch is counted down; calls counts the calls begun (0) and answered (1). */
	@SuppressWarnings("unchecked")
	static CountDownLatch hold(String name, final int call, final AtomicIntegerArray calls) throws Exception {
		Field f = StubServer.class.getDeclaredField("apis");
		f.setAccessible(true);
		final StubServer.Api api = ((Map<String, StubServer.Api>) f.get(server)).get(name);
		final CountDownLatch latch = new CountDownLatch(1);
		server.api(name, r -> {
			if (calls.getAndIncrement(0) == call)
				latch.await(30, TimeUnit.SECONDS);
			try {
				return api.handle(r);
			} finally {
				calls.incrementAndGet(1);
			}
		});
		return latch;
	}

	/** Waits until every call begun is answered, then lets the answers reach the app. */
	static void settle(final AtomicIntegerArray calls) throws Exception {
		until(() -> calls.get(1) == calls.get(0));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Turns the screen: the activity is made again as Android does it, and the new one is returned. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T turn(T a) {
		ActivityController<T> c = (ActivityController<T>) ReflectionHelpers.getField(shadowOf(a), "controller");
		a.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}
}
