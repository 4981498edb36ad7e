package com.zalvafen.isalehall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvafen.isalehall.AppTestBase;
import com.zalvafen.isalehall.R;
import com.zalvafen.isalehall.net.PlanInfo;
import com.zalvafen.isalehall.ui.dlg.ActionSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.AddressListDialog;
import com.zalvafen.isalehall.ui.dlg.CameraDialog;
import com.zalvafen.isalehall.ui.dlg.LoadMemberDialog;
import com.zalvafen.isalehall.ui.dlg.MessageDialog;
import com.zalvafen.isalehall.ui.dlg.ProductInfoDialog;
import com.zalvafen.isalehall.ui.dlg.CompoundSelectorDialog;
import com.zalvafen.isalehall.ui.dlg.NumberListDialog;
import com.zalvafen.isalehall.ui.dlg.PlanListDialog;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "w1024dp-h768dp-land")
public class ActionOrderTest extends AppTestBase {

	/** Waits until a dialog fragment of the class is showing in the activity and returns it. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(final Activity a, final Class<T> cls) throws Exception {
		final Object[] found = new Object[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : a.getFragmentManager().getFragments())
					if (cls.isInstance(f) && f.isResumed() && f.getView() != null)
						found[0] = f;
				return found[0] != null;
			}
		});
		return (T) found[0];
	}

	static void waitFor(final View v, final boolean visible) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return v.isShown() == visible;
			}
		});
	}

	/** Waits until the group has at least n children. */
	static void children(final ViewGroup g, final int n) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return g.getChildCount() >= n;
			}
		});
	}

	static void clickItem(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	static void text(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	/** Draws the whole scrolled form (not only the window) into target/screenshots/name.png. */
	static void formShot(Activity a, String name) throws Exception {
		shot((View) a.findViewById(R.id.layout_actions).getParent(), name);
	}

	static void shot(android.app.DialogFragment dlg, String name) throws Exception {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shot(dlg.getDialog().getWindow().getDecorView(), name);
	}

	static void shot(View form, String name) throws Exception {
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(form.getWidth(), form.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFFF0F0F0);
		form.draw(new android.graphics.Canvas(bmp));
		java.io.FileOutputStream out = new java.io.FileOutputStream("target/screenshots/" + name + ".png");
		bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	MainActivity main;

	static android.graphics.Bitmap photo() {
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(160, 100, android.graphics.Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF90A4AE);
		return bmp;
	}

	ActionActivity open() throws Exception {
		storeLogin("wangfang", "pad123");
		main = launch();
		// What the guide icon app:…actions starts.
		main.startActivity(new Intent(main, ActionActivity.class));
		return next(main);
	}

	/** Picks the action named name in the selector that is showing (old customer tab unless newTab). */
	static void pick(ActionActivity a, String name, boolean newTab) throws Exception {
		ActionSelectorDialog dlg = shown(a, ActionSelectorDialog.class);
		if (newTab)
			dlg.getView().findViewById(R.id.btn_actions_new_customer).performClick();
		final ViewGroup grid = (ViewGroup) dlg.getView().findViewById(R.id.group_actions);
		waitFor(grid, true);
		children(grid, 1);
		shot(dlg, "action_selector");
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView b = (TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
			if (b.getText().toString().equals(name))
				b.performClick();
		}
	}

	@Test
	public void orderWithEveryFieldTypeIsSubmittedAndShown() throws Exception {
		final ActionActivity a = open();
		pick(a, "4G套餐办理", false);
		final ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		children(actions, 1);
		// business number checked in CRM
		text(a.getWindow().getDecorView(), R.id.edit_businessnumber, "13700001111");
		a.findViewById(R.id.btn_check).performClick();
		waitFor(a.findViewById(R.id.group_detail), true);
		assertEquals("陈晓", ((TextView) a.findViewById(R.id.text_customer_name)).getText().toString());
		// plan
		View card = actions.getChildAt(0);
		card.findViewById(R.id.btn_select_plan).performClick();
		PlanListDialog plans = shown(a, PlanListDialog.class);
		ViewGroup tiles = (ViewGroup) plans.getView().findViewById(R.id.group_type_items);
		children(tiles, 1);
		((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
		final ListView items = (ListView) plans.getView().findViewById(R.id.list_plans);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getAdapter().getCount() > 0;
			}
		});
		clickItem(items, 0);
		assertEquals("4G畅享129元", ((TextView) card.findViewById(R.id.text_plan_title)).getText().toString());
		// billing option
		card.findViewById(R.id.text_content).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		System.out.println("TOTAL " + ((TextView) a.findViewById(R.id.text_total_price)).getText());
		// compounds
		card.findViewById(R.id.btn_add).performClick();
		CompoundSelectorDialog comp = shown(a, CompoundSelectorDialog.class);
		final ListView compList = (ListView) comp.getView().findViewById(R.id.list_compounds);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return compList.getAdapter().getCount() > 0;
			}
		});
		clickItem(compList, 0);
		comp.getView().findViewById(R.id.btn_confirm).performClick();
		System.out.println("TOTAL " + ((TextView) a.findViewById(R.id.text_total_price)).getText());
		// numbers
		card.findViewById(R.id.btn_select_number).performClick();
		NumberListDialog nums = shown(a, NumberListDialog.class);
		final ViewGroup cells = (ViewGroup) nums.getView().findViewById(R.id.group_number_items);
		children(cells, 1);
		cells.getChildAt(0).performClick();
		final ViewGroup selecting = (ViewGroup) nums.getView().findViewById(R.id.group_selecting_numbers);
		children(selecting, 1);
		nums.getView().findViewById(R.id.btn_confirm).performClick();
		System.out.println("TOTAL " + ((TextView) a.findViewById(R.id.text_total_price)).getText());
		ViewGroup fields = (ViewGroup) card.findViewById(R.id.group_content);
		text(fields.getChildAt(4), R.id.edit_text, "123456");
		text(fields.getChildAt(5), R.id.edit_text, "123456");
		// broadband: address, service time, single choice, agreement
		a.btnAdd.performClick();
		pick(a, "宽带新装", true);
		children(actions, 2);
		card = actions.getChildAt(1);
		card.findViewById(R.id.btn_select_address).performClick();
		AddressListDialog addr = shown(a, AddressListDialog.class);
		final TextView area = (TextView) addr.getView().findViewById(R.id.text_area_title);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return area.getText().toString().equals("滨江区");
			}
		});
		text(addr.getView(), R.id.edit_keywords, "江南大道");
		addr.getView().findViewById(R.id.btn_search).performClick();
		final View ok = addr.getView().findViewById(R.id.btn_confirm);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ok.isEnabled();
			}
		});
		ok.performClick();
		card.findViewById(R.id.text_install_startdate).performClick();
		positive();
		card.findViewById(R.id.text_install_starttime).performClick();
		positive();
		fields = (ViewGroup) card.findViewById(R.id.group_content);
		fields.getChildAt(2).findViewById(R.id.text_content).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		text(fields.getChildAt(3), R.id.edit_text, "宽带两年协议");
		// device by IMEI
		a.btnAdd.performClick();
		pick(a, "购机", false);
		children(actions, 3);
		card = actions.getChildAt(2);
		((ViewGroup) card.findViewById(R.id.group_items)).getChildAt(0).performClick();
		ProductInfoDialog pdt = shown(a, ProductInfoDialog.class);
		text(pdt.getView(), R.id.edit_serial, "8600000000000");
		final ListView imeis = (ListView) pdt.getView().findViewById(R.id.list_imeis);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return imeis.getAdapter().getCount() > 0;
			}
		});
		clickItem(imeis, 0);
		final View confirm = pdt.getView().findViewById(R.id.btn_confirm);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return confirm.isEnabled();
			}
		});
		text(pdt.getView().findViewById(R.id.solo_edit_dealprice), R.id.edit_text, "5299");
		shot(pdt, "product_info");
		confirm.performClick();
		final ViewGroup grid = (ViewGroup) card.findViewById(R.id.group_items);
		children(grid, 2);
		System.out.println("TOTAL " + ((TextView) a.findViewById(R.id.text_total_price)).getText());
		// offer members and an ID card
		a.btnAdd.performClick();
		pick(a, "融合成员加装", false);
		children(actions, 4);
		card = actions.getChildAt(3);
		card.findViewById(R.id.btn_select_number).performClick();
		LoadMemberDialog members = shown(a, LoadMemberDialog.class);
		final ListView memberList = (ListView) members.getView().findViewById(R.id.list_members);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return memberList.getAdapter().getCount() > 0;
			}
		});
		((android.widget.CheckBox) members.getView().findViewById(R.id.btn_allselect)).setChecked(true);
		shot(members, "member_list");
		members.getView().findViewById(R.id.btn_confirm).performClick();
		children((ViewGroup) card.findViewById(R.id.group_selected_numbers), 3);
		text(card, R.id.text_name, "陈小明");
		text(card, R.id.text_idcard, "330106201001011234");
		text(card, R.id.text_address, "杭州市滨江区江南大道100号");
		// customer
		View cust = a.findViewById(R.id.group_customerInfo);
		text(cust, R.id.text_name, "陈晓");
		text(cust, R.id.text_idcard, "330106199001011234");
		text(cust, R.id.text_address, "杭州市滨江区江南大道100号");
		for (int id : new int[] { R.id.group_card_front, R.id.group_card_back }) {
			cust.findViewById(id).performClick();
			CameraDialog cam = shown(a, CameraDialog.class);
			java.lang.reflect.Field f = CameraDialog.class.getDeclaredField("callback");
			f.setAccessible(true);
			((CameraDialog.Listener) f.get(cam)).onResult(photo());
			cam.dismiss();
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		formShot(a, "action_form");
		System.out.println("TOTAL " + ((TextView) a.findViewById(R.id.text_total_price)).getText());
		a.findViewById(R.id.btn_submit).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		System.out.println("ALERT " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		System.out.println("ORDER " + com.alibaba.fastjson.JSON.toJSONString(server.orders.orders.get(server.orders.orders.size() - 1)));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		main.selectTab("orderList", "submitted");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		});
		screenshot(main, "action_order_list");
		clickItem(list, 0);
		OrderActivity order = next(main);
		final ViewGroup shown = (ViewGroup) order.findViewById(R.id.layout_actions);
		children(shown, 4);
		screenshot(order, "action_order_detail");
		formShot(order, "action_order_detail_all");
	}

	@Test
	public void numberPickerLocksUnlocksAndFiltersFromPageOne() throws Exception {
		ActionActivity a = open();
		pick(a, "4G套餐办理", false);
		final ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		children(actions, 1);
		View card = actions.getChildAt(0);
		card.findViewById(R.id.btn_select_number).performClick();
		NumberListDialog nums = shown(a, NumberListDialog.class);
		final ViewGroup cells = (ViewGroup) nums.getView().findViewById(R.id.group_number_items);
		children(cells, 12);
		// a new rank filter asks for its first page
		nums.getView().findViewById(R.id.btn_select_number_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final View loading = nums.getView().findViewById(R.id.progress_loading);
		waitFor(loading, false);
		assertEquals(2, cells.getChildCount());
		cells.getChildAt(0).performClick();
		final ViewGroup selecting = (ViewGroup) nums.getView().findViewById(R.id.group_selecting_numbers);
		children(selecting, 1);
		shot(nums, "number_list");
		assertEquals(Integer.valueOf(101), stubserver.Forms.of(server).phoneLocks.get("18957100001"));
		nums.getView().findViewById(R.id.btn_confirm).performClick();
		final ViewGroup rows = (ViewGroup) card.findViewById(R.id.group_selected_numbers);
		children(rows, 1);
		// a typed number, then both rows removed: the pool number is unlocked
		card.findViewById(R.id.btn_select_virtual_number).performClick();
		children(rows, 2);
		text(rows.getChildAt(1), R.id.text_virtual_number, "13912345678");
		rows.getChildAt(1).findViewById(R.id.btn_close).performClick();
		rows.getChildAt(0).findViewById(R.id.btn_close).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 0;
			}
		});
		assertTrue(stubserver.Forms.of(server).phoneLocks.isEmpty());
	}

	/** Picks plan tile `plan`, shows the description of item 0, then picks item 0. */
	static void pickPlan(ActionActivity a, View card, int plan) throws Exception {
		card.findViewById(R.id.btn_select_plan).performClick();
		PlanListDialog plans = shown(a, PlanListDialog.class);
		ViewGroup tiles = (ViewGroup) plans.getView().findViewById(R.id.group_type_items);
		children(tiles, 3);
		((ViewGroup) tiles.getChildAt(plan)).getChildAt(0).performClick();
		final ListView items = (ListView) plans.getView().findViewById(R.id.list_plans);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getAdapter().getCount() > 0;
			}
		});
		shot(plans, "plan_list");
		items.getAdapter().getView(0, null, items).findViewById(R.id.btn_description).performClick();
		MessageDialog about = shown(a, MessageDialog.class);
		assertEquals(((PlanInfo.Item) items.getAdapter().getItem(0)).Description,
				((TextView) about.getView().findViewById(R.id.text_content)).getText().toString());
		about.dismiss();
		clickItem(items, 0);
	}

	/** Presses the positive button of the latest dialog (an alert, date or time picker). */
	static void positive() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String total(ActionActivity a) {
		return ((TextView) a.findViewById(R.id.text_total_price)).getText().toString();
	}

	@Test
	public void planPickerBillingOptionAndCompoundsFollowThePlan() throws Exception {
		ActionActivity a = open();
		pick(a, "4G套餐办理", false);
		final ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		children(actions, 1);
		View card = actions.getChildAt(0);
		pickPlan(a, card, 0);
		card.findViewById(R.id.text_content).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("¥300.00", total(a));
		card.findViewById(R.id.btn_add).performClick();
		CompoundSelectorDialog comp = shown(a, CompoundSelectorDialog.class);
		final ListView compList = (ListView) comp.getView().findViewById(R.id.list_compounds);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return compList.getAdapter().getCount() > 0;
			}
		});
		clickItem(compList, 1);
		shot(comp, "compound_selector");
		comp.getView().findViewById(R.id.btn_confirm).performClick();
		ViewGroup packages = (ViewGroup) card.findViewById(R.id.group_items);
		assertEquals("50.00", ((TextView) packages.getChildAt(0).findViewById(R.id.edit_price)).getText().toString());
		assertEquals("¥350.00", total(a));
		packages.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		positive();
		assertEquals("¥300.00", total(a));
		// another plan drops the billing option chosen for the first
		pickPlan(a, card, 1);
		assertEquals("乐享89元", ((TextView) card.findViewById(R.id.text_plan_title)).getText().toString());
		assertEquals("¥0.00", total(a));
	}

	/** Business number and customer with both photos (taken through the camera dialog's callback). */
	static void fillCustomer(ActionActivity a) throws Exception {
		text(a.getWindow().getDecorView(), R.id.edit_businessnumber, "13700001111");
		View cust = a.findViewById(R.id.group_customerInfo);
		text(cust, R.id.text_name, "陈晓");
		text(cust, R.id.text_idcard, "330106199001011234");
		text(cust, R.id.text_address, "杭州市滨江区江南大道100号");
		for (int id : new int[] { R.id.group_card_front, R.id.group_card_back }) {
			cust.findViewById(id).performClick();
			CameraDialog cam = shown(a, CameraDialog.class);
			java.lang.reflect.Field f = CameraDialog.class.getDeclaredField("callback");
			f.setAccessible(true);
			((CameraDialog.Listener) f.get(cam)).onResult(photo());
			cam.dismiss();
		}
		final ImageView back = (ImageView) cust.findViewById(R.id.image_card_back);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return back.getDrawable() != null;
			}
		});
	}

	static String alert() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(shadowOf(dlg).getMessage());
		dlg.dismiss();
		return msg;
	}

	@Test
	public void requiredFieldLeftEmptyStopsTheSubmit() throws Exception {
		ActionActivity a = open();
		pick(a, "宽带新装", true);
		final ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		children(actions, 1);
		fillCustomer(a);
		View card = actions.getChildAt(0);
		text(card, R.id.edit_install_address, "杭州市滨江区江南大道100号");
		int stored = server.orders.orders.size();
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写安装时间", alert());
		assertEquals(stored, server.orders.orders.size());
		card.findViewById(R.id.text_install_startdate).performClick();
		positive();
		card.findViewById(R.id.text_install_starttime).performClick();
		positive();
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("是否进行事前签名？", alert());
		assertEquals(stored + 1, server.orders.orders.size());
	}

	/** Waits until no loading dialog is showing (the request it covers has been answered). */
	static void answered(final Activity a) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : a.getFragmentManager().getFragments())
					if (f instanceof com.zalvafen.isalehall.ui.dlg.LoadingDialog)
						return false;
				return true;
			}
		});
	}

	@Test
	public void refusedSerialsAndMissingFormKeys() throws Exception {
		ActionActivity a = open();
		// a Members field whose form has no isShowUim
		pick(a, "副卡加装", false);
		final ViewGroup actions = (ViewGroup) a.findViewById(R.id.layout_actions);
		children(actions, 1);
		a.btnAdd.performClick();
		pick(a, "购机", false);
		children(actions, 2);
		View card = actions.getChildAt(1);
		((ViewGroup) card.findViewById(R.id.group_items)).getChildAt(0).performClick();
		ProductInfoDialog pdt = shown(a, ProductInfoDialog.class);
		View check = pdt.getView().findViewById(R.id.btn_check), confirm = pdt.getView().findViewById(R.id.btn_confirm);
		// locked by another user: the check fails
		stubserver.Products.of(server).locks.put("860000000000012", 102);
		text(pdt.getView(), R.id.edit_serial, "860000000000012");
		check.performClick();
		answered(a);
		assertTrue(!confirm.isEnabled());
		// an emptied deal price goes in at the suggested price
		text(pdt.getView(), R.id.edit_serial, "860000000000011");
		check.performClick();
		answered(a);
		text(pdt.getView().findViewById(R.id.solo_edit_dealprice), R.id.edit_text, "");
		confirm.performClick();
		children((ViewGroup) card.findViewById(R.id.group_items), 2);
		assertEquals("¥5499.00", total(a));
		assertEquals(Integer.valueOf(101), stubserver.Products.of(server).locks.get("860000000000011"));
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
	public void addressPickerKeepsThePagesKeywordsAndShowsResources() throws Exception {
		WebActivity web = web();
		web.dealUrl("app://select_address?callback=picked&city=571&area=57102&keywords=" + java.net.URLEncoder.encode("文三路", "UTF-8"));
		AddressListDialog dlg = shown(web, AddressListDialog.class);
		final View ok = dlg.getView().findViewById(R.id.btn_confirm);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ok.isEnabled();
			}
		});
		assertEquals("文三路", ((TextView) dlg.getView().findViewById(R.id.edit_keywords)).getText().toString());
		assertEquals("西湖区", ((TextView) dlg.getView().findViewById(R.id.text_area_title)).getText().toString());
		final ViewGroup tel = (ViewGroup) dlg.getView().findViewById(R.id.group_resources_tel);
		children(tel, 1);
		shot(dlg, "address_list");
		ok.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		String js = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:picked(") && js.contains("addressID\\u0022\\u003a4\\u007d"));
		// the resource dialog, twice
		for (int i = 0; i < 2; i++) {
			web.dealUrl("app://showAddressResources?areaID=571&siteID=11&addressID=1");
			com.zalvafen.isalehall.ui.dlg.AddressResourceDialog res = shown(web, com.zalvafen.isalehall.ui.dlg.AddressResourceDialog.class);
			final ViewGroup wan = (ViewGroup) res.getView().findViewById(R.id.group_resources_wan);
			children(wan, 2);
			res.dismiss();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	static String http(String url, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The web dialog now showing: the page it loads, and its JS bridge "app". */
	static android.webkit.WebView page(Activity a) throws Exception {
		com.zalvafen.isalehall.ui.dlg.WebContentDialog dlg = shown(a, com.zalvafen.isalehall.ui.dlg.WebContentDialog.class);
		return (android.webkit.WebView) dlg.getView().findViewById(R.id.webview);
	}

	@Test
	public void webCreateOrderAndTheCrmPagesFillTheBusinessNumber() throws Exception {
		WebActivity web = web();
		web.dealUrl("app://createOrder?userType=1&crmInfo=" + java.net.URLEncoder.encode(
				"{\"AccountNumber\":\"13300001234\",\"CustomerName\":\"周婷\",\"IdentityName\":\"身份证\",\"IdentityNumber\":\"330106199202023456\"}", "UTF-8"));
		final ActionActivity a = next(web);
		shown(a, ActionSelectorDialog.class).dismiss();
		assertEquals("13300001234", ((TextView) a.findViewById(R.id.edit_businessnumber)).getText().toString());
		assertEquals("周婷", ((TextView) a.findViewById(R.id.text_customer_name)).getText().toString());
		assertEquals(1, a.businessNumberInfo.getUserType());
		// the customer's detail page hands back the number picked on it
		a.businessNumberInfo.setUserType(2);
		a.findViewById(R.id.btn_detail).performClick();
		android.webkit.WebView view = page(a);
		String html = http(shadowOf(view).getLastLoadedUrl(), null);
		assertTrue(html, html.contains("app.dismiss('13300001234')"));
		((com.zalvafen.isalehall.ui.dlg.WebJavascriptInterface) shadowOf(view).getJavascriptInterface("app")).dismiss("13300001234");
		waitFor(a.findViewById(R.id.group_detail), true);
		assertEquals(1, a.businessNumberInfo.getUserType());
		// an unknown customer is created on the web form, then found
		text(a.getWindow().getDecorView(), R.id.edit_businessnumber, "330102199912120011");
		a.findViewById(R.id.btn_check).performClick();
		waitFor(a.findViewById(R.id.btn_create_customer), true);
		com.zalvafen.isalehall.bluetooth.IDCardInfo card = new com.zalvafen.isalehall.bluetooth.IDCardInfo();
		card.idNumber = "330102199912120011";
		java.lang.reflect.Field f = a.businessNumberInfo.getClass().getDeclaredField("selectedCardInfo");
		f.setAccessible(true);
		f.set(a.businessNumberInfo, card);
		a.findViewById(R.id.btn_create_customer).performClick();
		String url = shadowOf(page(a)).getLastLoadedUrl();
		assertTrue(http(url, null).contains("value=\"330102199912120011\""));
		assertTrue(http(url, "CustomerName=" + java.net.URLEncoder.encode("孙悦", "UTF-8")
				+ "&IdentityNumber=330102199912120011&AccountNumber=18900001111").contains("已创建"));
		a.findViewById(R.id.btn_check).performClick();
		waitFor(a.findViewById(R.id.group_detail), true);
		assertEquals("孙悦", ((TextView) a.findViewById(R.id.text_customer_name)).getText().toString());
	}
}
