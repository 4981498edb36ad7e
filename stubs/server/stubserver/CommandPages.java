// Part of the backend stand-in (see StubServer): server pages that drive the app through the app://
// commands WebActivity handles and the JS bridge `app`, one page per group of commands. Each link or
// button is one command; the callback it names shows on the page what the app handed back. Opened as
// a home icon's server page: <server>/index.php/api/Storewap/commands/<group>/client/phone/verify/..
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;

public class CommandPages {

	public static final String PATH = "/index.php/api/Storewap/commands/";

	static void register(final StubServer server) throws Exception {
		server.page(PATH, new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject user = WebPages.user(r);
				String group = WebPages.segment(r, "commands");
				StringBuilder b = new StringBuilder();
				String title;
				if ("window".equals(group)) {
					title = "窗口命令";
					link(b, "返回", "app://back");
					link(b, "关闭并查看已提交订单", "app://exit?redirect=orderList&category=submitted");
					link(b, "关闭", "app://exit");
					link(b, "锁定返回键", "app://modal?true");
					link(b, "解除锁定", "app://modal?false");
					link(b, "显示错误", "app://error?message=" + enc("库存不足，请换一台设备"));
					link(b, "清除浏览记录", "app://clear_history");
					link(b, "弹窗显示内容", "app://show_web?data=" + enc("<p>业务说明</p><button onclick=\"app.dismiss('已阅')\">关闭</button>"));
					link(b, "退出登录", "app://logout");
				} else if ("devices".equals(group)) {
					title = "证件与拍照";
					link(b, "读身份证", "app://idcard?onIdcard");
					link(b, "蓝牙读卡器", "app://idcardreader?onReader");
					link(b, "拍照", "app://camera?onPhoto");
					link(b, "扫码", "app://scan?onScan");
					button(b, "读身份证（app 对象）", "app.scanIDCard('onBridgeIdcard')");
					button(b, "拍照（app 对象）", "app.showCamera('onBridgePhoto')");
					button(b, "完成", "app.dismiss(document.getElementById('result').textContent)");
					link(b, "在弹窗中打开本页", "app://show_web?url=" + enc(server.address() + r.path));
				} else if ("pickers".equals(group)) {
					title = "选择器";
					JSONObject item = null, address = null;
					for (Object o : Forms.of(server).seed.getJSONArray("plans"))
						if (item == null)
							item = ((JSONObject) o).getJSONArray("Items").getJSONObject(0);
					address = Forms.of(server).seed.getJSONArray("addresses").getJSONObject(0);
					link(b, "选套餐", "app://select_plan?onPlan");
					link(b, "选号码", "app://select_number?callback=onNumbers&NetType=1");
					link(b, "选地址", "app://select_address?callback=onAddress&city=" + address.get("areaCode") + "&area="
							+ address.get("subAreaID") + "&keywords=" + enc("江南大道"));
					link(b, "查看资源", "app://showAddressResources?areaID=" + address.get("areaCode") + "&siteID="
							+ address.getJSONObject("site").get("siteID") + "&addressID=" + address.get("addressID"));
					link(b, "选日期", "app://select_date?callback=onDate");
					link(b, "选时间", "app://select_time?callback=onTime");
					link(b, "选预存方案（" + item.getString("Name") + "）", "app://showBillingOption?selectedPlanItemID=" + item.get("ID") + "&callback=onBilling");
					link(b, "选附加包（" + item.getString("Name") + "）", "app://showCompound?selectedPlanItemID=" + item.get("ID") + "&callback=onCompounds");
					link(b, "选附加包（未选套餐）", "app://showCompound?selectedPlanItemID=0&callback=onCompounds");
				} else if ("orders".equals(group)) {
					title = "订单命令";
					JSONObject customer = Forms.of(server).customers.getJSONObject(0);
					link(b, "为 " + customer.getString("CustomerName") + " 办理业务",
							"app://createOrder?userType=1&crmInfo=" + enc(customer.toJSONString()));
					for (Object o : server.orders.orders) {
						JSONObject order = (JSONObject) o, info = Orders.info(order);
						if (user == null || info.getIntValue("UserID") != user.getIntValue("ID") || order.getJSONArray("Receipt") == null)
							continue;
						JSONObject set = new JSONObject(true);
						set.put("OrderID", info.get("ID"));
						JSONArray files = new JSONArray();
						for (Object f : order.getJSONArray("Receipt")) {
							JSONObject file = new JSONObject(true);
							file.put("ID", ((JSONObject) f).get("ID"));
							file.put("Path", ((JSONObject) f).get("Path"));
							files.add(file);
						}
						set.put("Files", files);
						link(b, "查看订单 " + info.getString("SN") + " 的凭证", "app://show_receipt?json=" + enc(set.toJSONString()) + "&DisplayIndex=0");
					}
				} else {
					r.send(404, "text/plain; charset=utf-8", ("没有这组命令：" + group).getBytes("UTF-8"));
					return;
				}
				// every callback a command names shows what came back (the bridge's card comes URL-encoded)
				b.append("<p>结果：</p><pre id=\"result\"></pre><script>function show(r){document.getElementById('result').textContent=r;}");
				for (String cb : new String[] { "onIdcard", "onReader", "onPhoto", "onScan", "onBridgePhoto", "onPlan", "onNumbers",
						"onAddress", "onDate", "onTime", "onBilling", "onCompounds" })
					b.append("function ").append(cb).append("(r){show('").append(cb).append("：'+r);}");
				b.append("function onBridgeIdcard(r){show('onBridgeIdcard：'+decodeURIComponent(r.replace(/\\+/g,' ')));}</script>");
				WebPages.html(r, user, title, b.toString());
			}
		});
	}

	static void link(StringBuilder b, String label, String url) {
		b.append("<p><a href=\"").append(FormPages.esc(url)).append("\">").append(label).append("</a></p>");
	}

	static void button(StringBuilder b, String label, String script) {
		b.append("<p><button onclick=\"").append(FormPages.esc(script)).append("\">").append(label).append("</button></p>");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
