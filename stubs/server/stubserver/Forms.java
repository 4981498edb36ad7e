// Part of the backend stand-in (see StubServer): the data of the form-based order (stubs/data/forms.json):
// actions per user type and their forms, certificate types, quick labels, CRM customers with their
// offer members, plans with items and billing options, compounds, the number pool (a lock per number,
// held by the user putting it into an order), areas, addresses and their resources; and
// postCreateOrder's JSON variant, which stores the order in the saved shape the order screens read.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class Forms {

	static final Map<StubServer, Forms> all = Collections.synchronizedMap(new WeakHashMap<StubServer, Forms>());

	final StubServer server;
	final JSONObject seed;
	public final JSONArray customers;
	final JSONArray numbers;
	/** Phone number to the user id holding its lock. */
	public final Map<String, Integer> phoneLocks = new ConcurrentHashMap<String, Integer>();
	int nextActionId = 5000;

	static void register(StubServer server) throws Exception {
		all.put(server, new Forms(server));
	}

	public static Forms of(StubServer server) {
		return all.get(server);
	}

	Forms(final StubServer server) throws Exception {
		this.server = server;
		seed = StubServer.seed("forms.json");
		customers = seed.getJSONArray("customers");
		numbers = seed.getJSONArray("numbers");

		server.api("getActionList", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray list = new JSONArray();
				for (Object o : seed.getJSONArray("actions"))
					if (((JSONObject) o).getJSONArray("UserTypes").contains(r.getInt("userType", 1)))
						list.add(o);
				return list;
			}
		});
		server.api("getActionForm", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				return form(r.getInt("ID", -1));
			}
		});
		server.api("getCertificateList", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				List<JSONObject> list = items(seed.getJSONArray("certificateTypes"));
				Collections.sort(list, (a, b) -> a.getIntValue("Sort") - b.getIntValue("Sort"));
				return list;
			}
		});
		server.api("getLabel", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject l : items(seed.getJSONArray("labels")))
					if (l.getIntValue("CompanyID") == r.getInt("companyid", -1) && l.getIntValue("Type") == r.getInt("type", 0))
						list.add(l);
				return list;
			}
		});
		server.api("checkCRMInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject c = customer(r.require("number"));
				if (c == null)
					throw new StubServer.Failure("未查询到客户信息");
				JSONObject answer = (JSONObject) c.clone();
				answer.remove("Members");
				return answer;
			}
		});
		server.api("getOfferMembers", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject c = customer(r.get("AcctNbr"));
				if (c == null || c.getJSONArray("Members").isEmpty())
					throw new StubServer.Failure("没有可选的成员号码");
				return c.getJSONArray("Members");
			}
		});
		server.api("getPlanList", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject p : items(seed.getJSONArray("plans"))) {
					JSONObject v = new JSONObject(true);
					v.put("ID", p.get("ID"));
					v.put("Name", p.get("Name"));
					v.put("PlanType", p.get("PlanType"));
					list.add(v);
				}
				return list;
			}
		});
		server.api("getPlanProjectPages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int plan = r.getInt("planid", 0);
				String keyword = r.get("keyword");
				JSONArray list = new JSONArray();
				for (JSONObject p : items(seed.getJSONArray("plans")))
					if (plan == 0 || p.getIntValue("ID") == plan)
						for (JSONObject item : items(p.getJSONArray("Items")))
							if (keyword == null || item.getString("Name").contains(keyword))
								list.add(planItem(item));
				return list;
			}
		});
		server.api("getPlanProjectInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				return planItem(planItemOf(r.getInt("id", -1)));
			}
		});
		server.api("getBillingOptions", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int id = r.getInt("planItemID", 0);
				return id == 0 ? new JSONArray() : planItemOf(id).getJSONArray("BillingOptions");
			}
		});
		server.api("listCompoundTypes", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				return seed.getJSONArray("compoundTypes");
			}
		});
		server.api("listCompounds", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int item = r.getInt("planItemID", 0), type = r.getInt("typeID", 0);
				JSONArray list = new JSONArray();
				for (JSONObject c : items(seed.getJSONArray("compounds"))) {
					JSONArray planItems = c.getJSONArray("PlanItems");
					if (c.getIntValue("TypeID") == type && (planItems.isEmpty() || planItems.contains(item))) {
						JSONObject v = new JSONObject(true);
						for (String key : new String[] { "PackageID", "PackageName", "Price", "TypeID" })
							v.put(key, c.get(key));
						list.add(v);
					}
				}
				return list;
			}
		});
		server.api("getCompoundDetail", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				for (JSONObject c : items(seed.getJSONArray("compounds")))
					if (c.getIntValue("PackageID") == r.getInt("ID", -1))
						return c.getString("Detail");
				throw new StubServer.Failure("没有这个附加包");
			}
		});
		server.api("getPhonePages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int rank = r.getInt("rank", 0), net = r.getInt("NetType", 0), plan = r.getInt("PlanType", 0);
				String keyword = r.get("keyword");
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (JSONObject n : items(numbers)) {
					Integer lock = phoneLocks.get(n.getString("Phone"));
					if (n.getIntValue("CompanyID") != r.getInt("companyid", -1) || n.getBooleanValue("Sold")
							|| (lock != null && !lock.equals(r.userId())) || (rank > 0 && n.getIntValue("Rank") != rank)
							|| (net > 0 && n.getIntValue("NetType") != net) || (plan > 0 && n.getIntValue("PlanType") != plan)
							|| (keyword != null && !n.getString("Phone").contains(keyword)))
						continue;
					JSONObject v = (JSONObject) n.clone();
					v.put("UIM", "");
					found.add(v);
				}
				return StubServer.page(found, r.getInt("p", 1), 12);
			}
		});
		server.api("postLockPhone", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String phone = r.require("phone");
				synchronized (numbers) {
					JSONObject n = number(phone);
					if (n == null || n.getIntValue("CompanyID") != r.getInt("companyid", -1) || n.getBooleanValue("Sold"))
						throw new StubServer.Failure("号码 " + phone + " 不可选");
					Integer lock = phoneLocks.get(phone);
					if (lock != null && !lock.equals(r.userId()))
						throw new StubServer.Failure("号码 " + phone + " 已被他人锁定");
					phoneLocks.put(phone, r.userId());
				}
				return null;
			}
		});
		server.api("postUnLockPhone", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String phone = r.require("phone");
				synchronized (numbers) {
					if (!r.userId().equals(phoneLocks.get(phone)))
						throw new StubServer.Failure("号码 " + phone + " 不是您锁定的");
					phoneLocks.remove(phone);
				}
				return null;
			}
		});
		server.api("getTelecomArea", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray list = new JSONArray();
				for (JSONObject a : items(seed.getJSONArray("areas")))
					if (a.getIntValue("ParentID") == r.getInt("pid", 0)) {
						JSONObject v = new JSONObject(true);
						v.put("ID", a.get("ID"));
						v.put("Title", a.get("Title"));
						list.add(v);
					}
				return list;
			}
		});
		server.api("getQueryAddress", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				// The app URL-encodes the keywords itself before the form encoding.
				String key = URLDecoder.decode(r.require("addressKey"), "UTF-8");
				JSONArray list = new JSONArray();
				for (JSONObject a : items(seed.getJSONArray("addresses")))
					if (a.getIntValue("areaCode") == r.getInt("areaCode", -1) && a.getIntValue("subAreaID") == r.getInt("subAreaID", -1)
							&& a.getString("addressDesc").contains(key))
						list.add(a);
				return list;
			}
		});
		server.api("getResourceConfirm", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray res = seed.getJSONObject("resources").getJSONArray(String.valueOf(r.getInt("siteID", -1)));
				if (res == null)
					throw new StubServer.Failure("没有该小区的资源信息");
				return res;
			}
		});
		server.api("postCreateOrder", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				// without data it is the form variant (the classic order)
				if (r.get("data") == null)
					return Products.of(server).createClassicOrder(r);
				return createOrder(r, JSON.parseObject(r.require("data")));
			}
		});
	}

	static List<JSONObject> items(JSONArray arr) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < arr.size(); i++)
			list.add(arr.getJSONObject(i));
		return list;
	}

	JSONObject action(int id) throws StubServer.Failure {
		for (JSONObject a : items(seed.getJSONArray("actions")))
			if (a.getIntValue("ID") == id)
				return a;
		throw new StubServer.Failure("没有这个业务");
	}

	JSONArray form(int actionId) throws StubServer.Failure {
		JSONArray form = seed.getJSONObject("forms").getJSONArray(String.valueOf(actionId));
		if (form == null)
			throw new StubServer.Failure("没有这个业务的表单");
		return form;
	}

	/** The CRM customer of a number: its account number, a member number or its identity number. */
	public JSONObject customer(String number) {
		if (number == null)
			return null;
		for (JSONObject c : items(customers)) {
			if (number.equals(c.getString("AccountNumber")) || number.equals(c.getString("IdentityNumber")))
				return c;
			for (JSONObject m : items(c.getJSONArray("Members")))
				if (number.equals(m.getString("accNbr")))
					return c;
		}
		return null;
	}

	JSONObject planItemOf(int id) throws StubServer.Failure {
		for (JSONObject p : items(seed.getJSONArray("plans")))
			for (JSONObject item : items(p.getJSONArray("Items")))
				if (item.getIntValue("ID") == id)
					return item;
		throw new StubServer.Failure("没有这个套餐");
	}

	static JSONObject planItem(JSONObject item) {
		JSONObject v = new JSONObject(true);
		for (String key : new String[] { "ID", "Name", "Description", "PlanType" })
			v.put(key, item.get(key));
		return v;
	}

	JSONObject number(String phone) {
		for (JSONObject n : items(numbers))
			if (n.getString("Phone").equals(phone))
				return n;
		return null;
	}

	/**
	 * Stores the order {orderInfo, crmInfo, data: [{action, fields}]}: each action gets its form and its
	 * fields in the saved shape; the pool numbers and IMEIs it holds must be locked by the user and are
	 * sold. Answers {ID, SN, Path, RecID} (a receipt to sign beforehand) when the company signs receipts.
	 */
	Object createOrder(Request r, JSONObject post) throws Exception {
		Integer user = r.userId();
		JSONObject orderInfo = post.getJSONObject("orderInfo");
		JSONArray groups = post.getJSONArray("data");
		if (orderInfo == null || groups == null || groups.isEmpty())
			throw new StubServer.Failure("请添加业务");
		JSONArray data = new JSONArray();
		List<String> phones = new ArrayList<String>(), imeis = new ArrayList<String>();
		StringBuilder names = new StringBuilder();
		for (JSONObject group : items(groups)) {
			JSONObject sent = group.getJSONObject("action");
			JSONObject def = action(sent.getIntValue("Type"));
			JSONArray form = form(def.getIntValue("ID"));
			JSONObject action = new JSONObject(true);
			action.put("ID", ++nextActionId);
			action.put("Type", def.get("ID"));
			action.put("Name", def.get("Name"));
			action.put("TypeName", def.get("Name"));
			action.put("Background", def.get("Background"));
			action.put("Status", 1);
			action.put("Price", sent.getFloatValue("Price"));
			action.put("Remarks", sent.getString("Remarks") == null ? "" : sent.getString("Remarks"));
			JSONObject fields = new JSONObject(true), values = group.getJSONObject("fields");
			for (JSONObject field : items(form)) {
				String key = field.getString("key");
				if (values != null && values.get(key) != null)
					fields.put(key, saved(field.getString("type"), values.get(key), phones, imeis));
			}
			JSONObject stored = new JSONObject(true);
			stored.put("action", action);
			stored.put("ActionForm", form.clone());
			stored.put("fields", fields);
			data.add(stored);
			names.append(names.length() > 0 ? "，" : "").append(def.getString("Name"));
		}
		for (String phone : phones)
			if (number(phone) != null && !user.equals(phoneLocks.get(phone)))
				throw new StubServer.Failure("号码 " + phone + " 未锁定，请重新选择号码");
		for (String imei : imeis)
			if (!user.equals(Products.of(server).locks.get(imei)))
				throw new StubServer.Failure("串码 " + imei + " 未锁定，请重新选择终端");
		for (JSONObject c : items(seed.getJSONArray("certificateTypes")))
			if (c.getIntValue("ID") == orderInfo.getIntValue("CustomerCertificateType"))
				orderInfo.put("CustomerCertificateTypeName", c.getString("Name"));
		orderInfo.put("TypeName", names.toString());
		JSONObject order = server.orders.add(r, orderInfo, post.getJSONObject("crmInfo"), data);
		for (JSONObject stored : items(data))
			stored.getJSONObject("action").put("SN", orderInfo.getString("SN"));
		for (String phone : phones)
			if (number(phone) != null) {
				number(phone).put("Sold", true);
				phoneLocks.remove(phone);
			}
		for (String imei : imeis)
			Products.of(server).sell(user, imei);
		if (server.accounts.company(orderInfo.getIntValue("CompanyID")).getIntValue("Signature") != 1)
			return null;
		JSONObject receipt = server.orders.addReceipt(order, "业务受理单");
		JSONObject answer = new JSONObject(true);
		answer.put("ID", orderInfo.get("ID"));
		answer.put("SN", orderInfo.get("SN"));
		answer.put("Path", receipt.getString("Path"));
		answer.put("RecID", receipt.get("ID"));
		return answer;
	}

	/** A field's value as the app sends it, in the shape the order screens and the inputs read back. */
	static Object saved(String type, Object value, List<String> phones, List<String> imeis) {
		JSONObject v = new JSONObject(true);
		if (type.equals("Agreement")) {
			v.put("AgreementName", value);
		} else if (type.equals("Plan")) {
			JSONObject plan = ((JSONObject) value).getJSONObject("plan"), item = ((JSONObject) value).getJSONObject("item");
			if (item == null || item.getIntValue("ID") == 0)
				return null;
			v.put("PlanID", plan.get("ID"));
			v.put("PlanName", plan.get("Name"));
			v.put("PlanItemID", item.get("ID"));
			v.put("PlanItemName", item.get("Name"));
			v.put("PlanType", "CRM3G".equals(plan.getString("Type")) ? 1 : "CRM4G".equals(plan.getString("Type")) ? 2 : 0);
		} else if (type.equals("Numbers") || type.equals("Members") || type.equals("Products")) {
			JSONArray list = new JSONArray();
			for (JSONObject n : items((JSONArray) value)) {
				JSONObject s = new JSONObject(true);
				if (type.equals("Products")) {
					imeis.add(n.getString("IMEI"));
					s.put("ID", n.get("ID"));
					s.put("Title", n.get("Name"));
					s.put("Name", n.get("Name"));
					s.put("IMEI", n.get("IMEI"));
					s.put("Price", n.getFloatValue("dealPrice"));
					s.put("ReferencePrice", n.get("Price"));
					s.put("Picture", n.get("Picture"));
				} else if (type.equals("Numbers")) {
					phones.add(n.getString("Phone"));
					s.put("AccountNumber", n.get("Phone"));
					s.put("UimCode", n.get("UIM"));
					s.put("Price", n.getFloatValue("Prestore"));
				} else {
					s.putAll(n);
					s.put("AccountNumber", n.get("subProdAccNbr"));
					s.put("UimCode", n.get("UIM"));
				}
				list.add(s);
			}
			return list;
		} else if (type.equals("Address")) {
			JSONObject a = (JSONObject) value, address = a.getJSONObject("address");
			v.put("AddressID", address.get("addressID"));
			v.put("AddressDesc", address.get("addressDesc"));
			v.put("AreaCode", a.getJSONObject("city").get("ID"));
			v.put("SiteID", address.getJSONObject("site").get("siteID"));
			v.put("SiteName", address.getJSONObject("site").get("siteName"));
			v.put("SubAreaID", a.getJSONObject("area").get("ID"));
		} else if (type.equals("ServiceTime")) {
			String[] parts = value.toString().split(" ");
			v.put("ContainerDate", parts[0]);
			v.put("StartTime", parts.length > 1 ? parts[1] : "");
		} else if (type.equals("IDCard")) {
			JSONObject p = (JSONObject) value;
			for (String key : new String[] { "Name", "Identity", "Address", "PhotoFront", "PhotoBack" })
				v.put("Customer" + key, p.get("People" + key));
		} else {
			return value;
		}
		return v;
	}
}
