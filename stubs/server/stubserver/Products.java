// Part of the backend stand-in (see StubServer): the shop's goods (stubs/data/products.json) with their
// pictures (solid PNGs made here, served from /files/goods/), prices, descriptions and serial numbers
// (IMEI). Each IMEI has a Status (0 in stock, 1 lent to UserID, 2 sold, 3 returned) and a lock held by
// the user who is putting it into an order; an order sells the IMEIs it locked. Also the product
// library (pages by keyword and filter conditions, intro tabs), the devices lent to a user, and
// postCreateOrder's form variant (the classic order), stored as an order the order screens show.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Products {

	static final Map<StubServer, Products> all = Collections.synchronizedMap(new WeakHashMap<StubServer, Products>());

	final StubServer server;
	public final JSONArray goods;
	/** The library's filter sections: {key (a goods field), name, list: [{ID, Name}]}. */
	final JSONArray conditions;
	/** IMEI to the user id holding its lock. */
	public final Map<String, Integer> locks = new ConcurrentHashMap<String, Integer>();

	static void register(StubServer server) throws Exception {
		all.put(server, new Products(server));
	}

	public static Products of(StubServer server) {
		return all.get(server);
	}

	Products(final StubServer server) throws Exception {
		this.server = server;
		JSONObject seed = StubServer.seed("products.json");
		goods = seed.getJSONArray("goods");
		conditions = seed.getJSONArray("conditions");
		for (int i = 0; i < goods.size(); i++) {
			JSONObject g = goods.getJSONObject(i);
			String path = "/files/goods/" + g.getIntValue("ID") + ".png";
			g.put("Picture", path);
			server.files.put(path, png(Color.decode(g.getString("Color"))));
			server.fileTypes.put(path, "image/png");
		}

		server.api("checkIMEI", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String imei = r.require("imei");
				JSONObject product = productOf(r.getInt("companyid", -1), imei);
				if (product == null)
					throw new StubServer.Failure("库存中没有串码 " + imei);
				String why = unavailable(serial(product, imei), r.userId());
				if (why != null)
					throw new StubServer.Failure(why);
				JSONObject answer = view(product);
				answer.put("IMEI", imei);
				return answer;
			}
		});
		server.api("getIMEIPages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String text = r.get("imei") == null ? "" : r.get("imei");
				int goodsId = r.getInt("goodsid", -1);
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (goods) {
					for (JSONObject g : company(r.getInt("companyid", -1))) {
						if (goodsId > 0 && g.getIntValue("ID") != goodsId)
							continue;
						for (Object o : g.getJSONArray("IMEIs")) {
							JSONObject s = (JSONObject) o;
							if (s.getString("IMEI").contains(text) && unavailable(s, r.userId()) == null) {
								JSONObject item = view(g);
								item.put("IMEI", s.getString("IMEI"));
								found.add(item);
							}
						}
					}
				}
				return StubServer.page(found, r.getInt("p", 1), 10);
			}
		});
		server.api("getGoodsPages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String keyword = r.get("keyword");
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject g : company(r.getInt("companyid", -1))) {
					boolean match = keyword == null || g.getString("Name").contains(keyword) || g.getString("Description").contains(keyword);
					for (int i = 0; i < conditions.size(); i++) {
						String key = conditions.getJSONObject(i).getString("key");
						if (r.getInt(key, 0) > 0 && g.getIntValue(key) != r.getInt(key, 0))
							match = false;
					}
					if (match)
						found.add(view(g));
				}
				return StubServer.page(found, r.getInt("p", 1), 4);
			}
		});
		server.api("getGoodsConditions", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				// each section offers the items some goods of the company have
				JSONArray sections = new JSONArray();
				for (int i = 0; i < conditions.size(); i++) {
					JSONObject sec = (JSONObject) conditions.getJSONObject(i).clone();
					JSONArray items = new JSONArray();
					for (Object o : sec.getJSONArray("list"))
						for (JSONObject g : company(r.getInt("companyid", -1)))
							if (g.getIntValue(sec.getString("key")) == ((JSONObject) o).getIntValue("ID") && !items.contains(o))
								items.add(o);
					sec.put("list", items);
					sections.add(sec);
				}
				return sections;
			}
		});
		server.api("getGoodsInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				for (JSONObject g : company(r.getInt("companyid", -1)))
					if (g.getIntValue("ID") == r.getInt("id", -1)) {
						int stock = 0;
						for (Object o : g.getJSONArray("IMEIs"))
							if (((JSONObject) o).getIntValue("Status") == 0 && !locks.containsKey(((JSONObject) o).getString("IMEI")))
								stock++;
						JSONArray tabs = new JSONArray();
						tabs.add(tab("产品介绍", "<h3>" + g.getString("Name") + "</h3><p>" + g.getString("Description") + "</p>"));
						tabs.add(tab("规格参数", "<p>" + g.getString("Specs").replace("；", "</p><p>") + "</p>"));
						tabs.add(tab("库存", "<p>在库可售 " + stock + " 台，参考价 ¥" + g.getString("Price") + "</p>"));
						return tabs;
					}
				throw new StubServer.Failure("没有这个商品");
			}
		});
		server.api("getLendingPages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int state = r.getInt("state", 1);
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (goods) {
					for (JSONObject g : company(r.getInt("companyid", -1)))
						for (Object o : g.getJSONArray("IMEIs")) {
							JSONObject s = (JSONObject) o;
							if (s.getIntValue("Status") == state && r.userId().equals(s.getInteger("UserID"))) {
								JSONObject item = view(g);
								item.put("IMEI", s.getString("IMEI"));
								found.add(item);
							}
						}
				}
				return StubServer.page(found, r.getInt("p", 1), 5);
			}
		});
		server.api("postLockIMEI", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String imei = r.require("imei");
				synchronized (goods) {
					JSONObject product = productOf(r.getInt("companyid", -1), imei);
					if (product == null)
						throw new StubServer.Failure("库存中没有串码 " + imei);
					String why = unavailable(serial(product, imei), r.userId());
					if (why != null)
						throw new StubServer.Failure(why);
					locks.put(imei, r.userId());
				}
				return null;
			}
		});
		server.api("postUnLockIMEI", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String imei = r.require("imei");
				synchronized (goods) {
					// a serial nobody locked (one from the lent list or the product page) is simply free
					if (locks.containsKey(imei) && !r.userId().equals(locks.get(imei)))
						throw new StubServer.Failure("串码 " + imei + " 不是您锁定的");
					locks.remove(imei);
				}
				return null;
			}
		});
	}

	static JSONObject tab(String title, String html) {
		return new JSONObject(true).fluentPut("Title", title).fluentPut("Content", html);
	}

	static final String[] TYPE_NAMES = { null, "裸机", "合约机", "宽带", null, "号卡", null, "座机" };

	/**
	 * postCreateOrder's form variant (OrderCreationActivity): the classic fields are stored as an
	 * order's orderInfo (in the keys the order screens read) with one action showing its devices,
	 * numbers, plan, address and install time. The IMEIs must be free for the user or locked by him,
	 * the pool numbers locked by him; both are sold with the order.
	 */
	Object createClassicOrder(Request r) throws Exception {
		Integer user = r.userId();
		int type = r.getInt("Type", 0);
		if (type <= 0 || type >= TYPE_NAMES.length || TYPE_NAMES[type] == null)
			throw new StubServer.Failure("未知的订单类型");
		JSONArray goodsInfo = array(r.get("GoodsInfo")), phoneInfo = array(r.get("PhoneInfo")), planInfo = array(r.get("PlanInfo"));
		if (goodsInfo.isEmpty() && phoneInfo.isEmpty() && planInfo.isEmpty())
			throw new StubServer.Failure("请选择终端、号码或套餐");
		Forms forms = Forms.of(server);
		int companyId = server.accounts.byId(user).getIntValue("CompanyID");
		JSONArray devices = new JSONArray(), numbers = new JSONArray();
		synchronized (goods) {
			for (JSONObject d : Forms.items(goodsInfo)) {
				String imei = d.getString("IMEI");
				JSONObject product = productOf(companyId, imei);
				if (product == null)
					throw new StubServer.Failure("库存中没有串码 " + imei);
				if (!user.equals(locks.get(imei)) && unavailable(serial(product, imei), user) != null)
					throw new StubServer.Failure("串码 " + imei + "：" + unavailable(serial(product, imei), user));
				devices.add(new JSONObject(true).fluentPut("ID", product.get("ID")).fluentPut("Title", product.get("Name"))
						.fluentPut("IMEI", imei).fluentPut("Price", d.getFloatValue("Price"))
						.fluentPut("ReferencePrice", product.get("Price")).fluentPut("Picture", product.get("Picture")));
			}
			for (JSONObject n : Forms.items(phoneInfo)) {
				String phone = n.getString("Phone");
				if (phone != null && forms.number(phone) != null && !user.equals(forms.phoneLocks.get(phone)))
					throw new StubServer.Failure("号码 " + phone + " 未锁定，请重新选择号码");
				numbers.add(new JSONObject(true).fluentPut("AccountNumber", phone).fluentPut("UimCode", n.get("UIM")).fluentPut("Price", n.getFloatValue("Price")));
			}
			JSONObject info = new JSONObject(true);
			String[][] keys = { { "CustomerName", "CTUserName" }, { "CustomerIdentity", "CTCardNumber" }, { "CustomerPhotoFront", "CTPictureHeads" },
					{ "CustomerPhotoBack", "CTPictureTails" }, { "AgentName", "AgentCTUserName" }, { "AgentIdentity", "AgentCTCardNumber" },
					{ "AgentAddress", "AgentCTAddress" }, { "AgentPhotoFront", "AgentCTPictureHeads" }, { "AgentPhotoBack", "AgentCTPictureTails" },
					{ "ContactName", "Consignee" }, { "ContactTel", "Tel" }, { "ContactAddress", "Address" }, { "Remarks", "Remarks" },
					{ "CTAddress", "CTAddress" } };
			for (String[] k : keys)
				if (r.get(k[1]) != null && r.get(k[1]).length() > 0)
					info.put(k[0], r.get(k[1]));
			if (info.containsKey("CustomerIdentity")) {
				info.put("CustomerCertificateType", 1);
				info.put("CustomerCertificateTypeName", "身份证");
			}
			info.put("Type", type);
			info.put("TypeName", TYPE_NAMES[type]);
			info.put("Amount", Float.parseFloat(r.get("Amount") == null ? "0" : r.get("Amount")));
			info.put("ReferenceAmount", Float.parseFloat(r.get("ReferenceAmount") == null ? "0" : r.get("ReferenceAmount")));
			for (String k : new String[] { "GoodsInfo", "PhoneInfo", "PlanInfo" })
				if (r.get(k) != null)
					info.put(k, array(r.get(k)));
			for (JSONObject a : Forms.items(forms.seed.getJSONArray("areas"))) {
				if (a.getIntValue("ID") == r.getInt("CTCityID", 0))
					info.put("AreaName", a.getString("Title"));
				if (a.getIntValue("ID") == r.getInt("CTAreaID", 0))
					info.put("SubAreaName", a.getString("Title"));
			}
			// one action shows what the classic form took
			JSONArray form = new JSONArray();
			JSONObject fields = new JSONObject(true);
			if (!devices.isEmpty())
				field(form, fields, "Products", "终端", "GoodsInfo", devices);
			if (!numbers.isEmpty())
				field(form, fields, "Numbers", "号码", "PhoneInfo", numbers);
			if (!planInfo.isEmpty()) {
				JSONObject plan = planInfo.getJSONObject(0);
				field(form, fields, "Plan", "套餐", "PlanInfo", new JSONObject(true).fluentPut("PlanID", plan.get("PlanID"))
						.fluentPut("PlanName", plan.get("PlanName")).fluentPut("PlanItemID", plan.get("PlanID")).fluentPut("PlanItemName", plan.get("PlanName")));
			}
			if (info.containsKey("CTAddress"))
				field(form, fields, "Text", "安装地址", "CTAddress", info.getString("CTAddress"));
			if (r.get("InstallDate") != null) {
				info.put("InstallDate", Long.parseLong(r.get("InstallDate")));
				String[] at = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(info.getLongValue("InstallDate") * 1000)).split(" ");
				field(form, fields, "ServiceTime", "安装时间", "InstallDate", new JSONObject(true).fluentPut("ContainerDate", at[0]).fluentPut("StartTime", at[1]));
			}
			JSONObject action = new JSONObject(true).fluentPut("Type", type).fluentPut("Name", TYPE_NAMES[type]).fluentPut("TypeName", TYPE_NAMES[type])
					.fluentPut("Background", "#26A69A").fluentPut("Status", 1).fluentPut("Price", info.get("Amount"))
					.fluentPut("Remarks", info.containsKey("Remarks") ? info.getString("Remarks") : "");
			JSONArray data = new JSONArray();
			data.add(new JSONObject(true).fluentPut("action", action).fluentPut("ActionForm", form).fluentPut("fields", fields));
			JSONObject crm = new JSONObject(true);
			if (!numbers.isEmpty())
				crm.put("AccountNumber", numbers.getJSONObject(0).getString("AccountNumber"));
			server.orders.add(r, info, crm, data);
			for (Object d : devices) {
				locks.put(((JSONObject) d).getString("IMEI"), user);
				sell(user, ((JSONObject) d).getString("IMEI"));
			}
		}
		for (Object n : numbers) {
			String phone = ((JSONObject) n).getString("AccountNumber");
			if (phone != null && forms.number(phone) != null) {
				forms.number(phone).put("Sold", true);
				forms.phoneLocks.remove(phone);
			}
		}
		return null;
	}

	static JSONArray array(String json) {
		return json == null ? new JSONArray() : JSON.parseArray(json);
	}

	static void field(JSONArray form, JSONObject fields, String type, String label, String key, Object value) {
		form.add(new JSONObject(true).fluentPut("type", type).fluentPut("label", label).fluentPut("key", key).fluentPut("required", false));
		fields.put(key, value);
	}

	/** Why the serial can't go into an order of this user, or null when it can. */
	String unavailable(JSONObject serial, Integer user) {
		int status = serial.getIntValue("Status");
		if (status == 2)
			return "该终端已售出";
		if (status == 1 && !user.equals(serial.getInteger("UserID")))
			return "该终端已借出";
		if (locks.containsKey(serial.getString("IMEI")))
			return "该串码已被锁定";
		return null;
	}

	List<JSONObject> company(int companyId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < goods.size(); i++)
			if (goods.getJSONObject(i).getIntValue("CompanyID") == companyId)
				list.add(goods.getJSONObject(i));
		return list;
	}

	JSONObject productOf(int companyId, String imei) {
		for (JSONObject g : company(companyId))
			if (serial(g, imei) != null)
				return g;
		return null;
	}

	static JSONObject serial(JSONObject product, String imei) {
		for (Object o : product.getJSONArray("IMEIs"))
			if (((JSONObject) o).getString("IMEI").equals(imei))
				return (JSONObject) o;
		return null;
	}

	/** The product as the app reads it: ID, Name, Price, Picture, Description. */
	static JSONObject view(JSONObject product) {
		JSONObject v = new JSONObject(true);
		for (String key : new String[] { "ID", "Name", "Price", "Picture", "Description" })
			v.put(key, product.get(key));
		return v;
	}

	/** Sells a serial the user locked: it leaves the stock and its lock is released. */
	void sell(Integer user, String imei) throws StubServer.Failure {
		synchronized (goods) {
			if (!user.equals(locks.get(imei)))
				throw new StubServer.Failure("串码 " + imei + " 未锁定，请重新选择终端");
			for (int i = 0; i < goods.size(); i++) {
				JSONObject s = serial(goods.getJSONObject(i), imei);
				if (s != null) {
					s.put("Status", 2);
					s.put("UserID", user);
				}
			}
			locks.remove(imei);
		}
	}

	/** A 120x160 PNG of one colour, the product's placeholder picture. */
	static byte[] png(Color color) throws Exception {
		BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
