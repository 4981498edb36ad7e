// Part of the backend stand-in (see StubServer): the orders. Each order is kept in the detail shape
// that getOrderInfo answers ({orderInfo, crmInfo, data: [{action, ActionForm, fields}], Receipt,
// Records}); the list (getOrders) and the older screens read the flat shape made from it by flat().
// Also the edits of a rejected order, its status moves, the shop printers with their print queue and
// the receipts' signatures. A receipt's file path is its CRMXML (and Path); SignPath is the signed copy.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Orders {

	/** The keys of orderInfo that the edit dialogs (LoadCustomerDlg, LoadBaseInfoDlg) may change. */
	static final List<String> EDITABLE = Arrays.asList("CustomerCertificateType", "CustomerName", "CustomerIdentity",
			"CustomerAddress", "CustomerPhotoFront", "CustomerPhotoBack", "AgentName", "AgentIdentity", "AgentAddress",
			"AgentPhotoFront", "AgentPhotoBack", "ContactName", "ContactTel", "ContactAddress", "Remarks");
	/** The back office that audits orders, as the author of the seed orders' status records. */
	static final JSONObject BACKOFFICE = JSON.parseObject("{\"ID\": 900, \"UserName\": \"后台审核\"}");

	final StubServer server;
	public final JSONArray orders;
	/** The shop printers ({ID, CompanyID, PrintName}) and the jobs queued on them by addprintlist. */
	public final JSONArray printers;
	public final JSONArray printQueue = new JSONArray();
	/** The signature service's signing jobs by signaturen_id (see OrderPages). */
	public final JSONObject signatures = new JSONObject(true);
	int nextId;
	int nextActionId = 5000;

	Orders(final StubServer server) throws Exception {
		this.server = server;
		JSONObject seed = StubServer.seed("orders.json");
		orders = seed.getJSONArray("orders");
		printers = seed.getJSONArray("printers");
		for (int i = 0; i < orders.size(); i++) {
			JSONObject order = orders.getJSONObject(i);
			nextId = Math.max(nextId, info(order).getIntValue("ID"));
			for (Object d : order.containsKey("data") ? order.getJSONArray("data") : new JSONArray())
				nextActionId = Math.max(nextActionId, ((JSONObject) d).getJSONObject("action").getIntValue("ID"));
		}
		for (int i = 0; i < orders.size(); i++)
			seedFiles(normalize(orders.getJSONObject(i)));

		server.api("getOrders", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int user = r.getInt("userid", -1);
				int status = r.getInt("status", 0);
				String keyword = r.get("keyword");
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (orders) {
					for (int i = orders.size() - 1; i >= 0; i--) {
						JSONObject o = orders.getJSONObject(i);
						JSONObject info = info(o);
						if (info.getIntValue("UserID") != user || (status != 0 && info.getIntValue("Status") != status))
							continue;
						if (keyword != null && keyword.length() > 0 && !(info.getString("SN") + " " + info.getString("CustomerName")
								+ " " + info.getString("ContactTel")).contains(keyword))
							continue;
						found.add(flat(o));
					}
				}
				return StubServer.page(found, r.getInt("p", 1), 10);
			}
		});
		server.api("getOrderInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject o = find(r.getInt("orderid", -1));
				JSONObject answer = flat(o);
				answer.putAll(o);
				return answer;
			}
		});
		server.api("postUpdateOrder", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				JSONObject data = JSON.parseObject(r.require("data"));
				JSONObject sent = data.getJSONObject("orderInfo");
				if (sent != null) {
					JSONObject info = info(rejected(find(sent.getLongValue("ID")), user));
					for (String key : EDITABLE)
						if (sent.containsKey(key))
							info.put(key, sent.get(key));
					return null;
				}
				JSONObject action = data.getJSONObject("action");
				if (action == null)
					throw new StubServer.Failure("没有要修改的内容");
				for (Object d : rejected(findBySN(action.getString("SN")), user).getJSONArray("data")) {
					JSONObject entry = (JSONObject) d;
					if (entry.getJSONObject("action").getIntValue("ID") == action.getIntValue("ID")) {
						entry.getJSONObject("action").put("Remarks", action.getString("Remarks") == null ? "" : action.getString("Remarks"));
						entry.getJSONObject("fields").putAll(saved(entry.getJSONArray("ActionForm"), data.getJSONObject("fields")));
						return null;
					}
				}
				throw new StubServer.Failure("订单里没有这项业务");
			}
		});
		server.api("postUpdateOrderStatus", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				int status = r.getInt("Status", -1);
				if (status != 1 && status != 10)
					throw new StubServer.Failure("只能重新提交或撤销订单");
				JSONObject order = rejected(findBySN(r.require("SN")), user);
				info(order).put("Status", status);
				info(order).put("AcceptStatus", 0);
				record(order, user, status, status == 1 ? "重新提交" : "撤销订单");
				return null;
			}
		});
		server.api("getPrintServer", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray list = new JSONArray();
				for (Object o : printers)
					if (((JSONObject) o).getIntValue("CompanyID") == r.getInt("companyid", -1))
						list.add(o);
				return list;
			}
		});
		server.api("addprintlist", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				JSONObject order = ofCompany(find(r.getInt("id", -1)), user);
				JSONObject printer = null;
				for (Object o : printers)
					if (((JSONObject) o).getIntValue("ID") == r.getInt("serverid", -1)
							&& ((JSONObject) o).getIntValue("CompanyID") == user.getIntValue("CompanyID"))
						printer = (JSONObject) o;
				if (printer == null)
					throw new StubServer.Failure("没有这台打印机");
				JSONObject rc = receipt(order, r.getInt("receiptid", -1));
				JSONObject job = new JSONObject(true);
				synchronized (printQueue) {
					job.put("ID", printQueue.size() + 1);
					job.put("PrinterID", printer.getIntValue("ID"));
					job.put("PrintName", printer.getString("PrintName"));
					job.put("OrderID", info(order).getIntValue("ID"));
					job.put("SN", info(order).getString("SN"));
					job.put("ReceiptID", rc.getIntValue("ID"));
					job.put("Path", signed(rc) ? rc.getString("SignPath") : rc.getString("Path"));
					job.put("UserID", user.getIntValue("ID"));
					job.put("CreateTime", System.currentTimeMillis() / 1000);
					job.put("Status", 0);
					printQueue.add(job);
				}
				return job;
			}
		});
		server.api("addSignReceipt", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				JSONObject rc = receipt(ofCompany(find(r.getInt("orderid", -1)), user), r.getInt("receiptid", -1));
				rc.put("SignPath", r.require("signpath"));
				return null;
			}
		});
		OrderPages.register(server);
	}

	/** The order if it belongs to the user and is rejected (status 3): only then may it change. */
	static JSONObject rejected(JSONObject order, JSONObject user) throws StubServer.Failure {
		if (info(order).getIntValue("UserID") != user.getIntValue("ID"))
			throw new StubServer.Failure("只能修改自己的订单");
		if (info(order).getIntValue("Status") != 3)
			throw new StubServer.Failure("只有退回修改的订单可以修改、重新提交或撤销");
		return order;
	}

	/** The order if it belongs to the user's company. */
	static JSONObject ofCompany(JSONObject order, JSONObject user) throws StubServer.Failure {
		if (info(order).getIntValue("CompanyID") != user.getIntValue("CompanyID"))
			throw new StubServer.Failure("没有这个订单");
		return order;
	}

	public static JSONObject receipt(JSONObject order, int id) throws StubServer.Failure {
		for (Object o : order.getJSONArray("Receipt"))
			if (((JSONObject) o).getIntValue("ID") == id)
				return (JSONObject) o;
		throw new StubServer.Failure("没有这张凭证");
	}

	static boolean signed(JSONObject receipt) {
		return receipt.getString("SignPath") != null && receipt.getString("SignPath").length() > 0;
	}

	/**
	 * Fills what a stored order needs but its seed or creator may leave out: user and company names,
	 * Remarks, the arrays, each action's ID, SN and Remarks, each receipt's SN, Path and Note, and
	 * (when there are none) the records of its submission and of its current status.
	 */
	JSONObject normalize(JSONObject order) {
		JSONObject info = info(order);
		JSONObject user = server.accounts.byId(info.getIntValue("UserID"));
		JSONObject company = server.accounts.company(user.getIntValue("CompanyID"));
		String sn = info.getString("SN");
		putIfAbsent(info, "UserName", user.getString("UserName"));
		putIfAbsent(info, "CompanyID", company.getIntValue("ID"));
		putIfAbsent(info, "CompanyName", company.getString("Name"));
		putIfAbsent(info, "CityID", company.getString("CityID"));
		putIfAbsent(info, "AreaID", company.getString("AreaID"));
		putIfAbsent(info, "Remarks", "");
		putIfAbsent(order, "crmInfo", new JSONObject());
		putIfAbsent(order, "data", new JSONArray());
		putIfAbsent(order, "Receipt", new JSONArray());
		for (Object d : order.getJSONArray("data")) {
			JSONObject entry = (JSONObject) d, action = entry.getJSONObject("action");
			putIfAbsent(entry, "ActionForm", new JSONArray());
			putIfAbsent(action, "ID", ++nextActionId);
			action.put("SN", sn);
			putIfAbsent(action, "Remarks", "");
			entry.put("fields", saved(entry.getJSONArray("ActionForm"), entry.getJSONObject("fields")));
		}
		for (Object o : order.getJSONArray("Receipt")) {
			JSONObject rc = (JSONObject) o;
			putIfAbsent(rc, "SN", sn);
			putIfAbsent(rc, "CRMSN", "CRM" + sn);
			putIfAbsent(rc, "OlNbr", sn);
			putIfAbsent(rc, "CreateTime", info.getLongValue("CreateTime"));
			putIfAbsent(rc, "Note", "");
			putIfAbsent(rc, "Path", rc.getString("CRMXML"));
		}
		if (!order.containsKey("Records")) {
			order.put("Records", new JSONArray());
			record(order, user, 1, "提交订单").put("CreateTime", info.getLongValue("CreateTime"));
			int status = info.getIntValue("Status");
			if (status != 1)
				record(order, BACKOFFICE, status, info.getString("Remarks").length() > 0 ? info.getString("Remarks")
						: status == 4 ? "办理成功" : status == 5 ? "等待收银" : "订单撤销").put("CreateTime", info.getLongValue("CreateTime") + 3600);
		}
		for (Object o : order.getJSONArray("Records")) {
			JSONObject rec = (JSONObject) o;
			JSONObject author = server.accounts.byId(rec.getIntValue("UserID"));
			putIfAbsent(rec, "ID", order.getJSONArray("Records").indexOf(rec) + 1);
			putIfAbsent(rec, "UserName", (author == null ? BACKOFFICE : author).getString("UserName"));
			putIfAbsent(rec, "CompanyID", info.getIntValue("CompanyID"));
			putIfAbsent(rec, "CompanyName", author == null ? "受理中心" : info.getString("CompanyName"));
			putIfAbsent(rec, "SN", sn);
		}
		return order;
	}

	private static void putIfAbsent(JSONObject o, String key, Object value) {
		if (o.get(key) == null)
			o.put(key, value);
	}

	/**
	 * The fields of an action as they are stored and shown (the read-back shapes of the show
	 * controllers) from the values the app's input controllers send; values already in the stored
	 * shape stay as they are.
	 */
	public static JSONObject saved(JSONArray form, JSONObject fields) {
		JSONObject out = new JSONObject(true);
		if (fields == null)
			return out;
		out.putAll(fields);
		for (Object f : form) {
			String type = ((JSONObject) f).getString("type"), key = ((JSONObject) f).getString("key");
			Object v = fields.get(key);
			JSONObject o = v instanceof JSONObject ? (JSONObject) v : null;
			if ("Agreement".equals(type) && v instanceof String)
				out.put(key, new JSONObject(true).fluentPut("AgreementName", v));
			else if ("ServiceTime".equals(type) && v instanceof String && ((String) v).contains(" "))
				out.put(key, new JSONObject(true).fluentPut("ContainerDate", ((String) v).split(" ")[0]).fluentPut("StartTime", ((String) v).split(" ")[1]));
			else if ("Plan".equals(type) && o != null && o.containsKey("item")) {
				JSONObject plan = o.getJSONObject("plan"), item = o.getJSONObject("item");
				String planType = plan == null ? null : plan.getString("Type");
				out.put(key, new JSONObject(true).fluentPut("PlanID", plan == null ? 0 : plan.getIntValue("ID"))
						.fluentPut("PlanName", plan == null ? null : plan.getString("Name")).fluentPut("PlanItemID", item == null ? 0 : item.getIntValue("ID"))
						.fluentPut("PlanItemName", item == null ? null : item.getString("Name"))
						.fluentPut("PlanType", "CRM3G".equals(planType) ? 1 : "CRM4G".equals(planType) ? 2 : 0));
			} else if ("Address".equals(type) && o != null && o.containsKey("address")) {
				JSONObject a = o.getJSONObject("address"), site = a.getJSONObject("site");
				out.put(key, new JSONObject(true).fluentPut("AddressID", a.getIntValue("addressID")).fluentPut("AddressDesc", a.getString("addressDesc"))
						.fluentPut("AreaCode", o.getJSONObject("city") == null ? 0 : o.getJSONObject("city").getIntValue("ID"))
						.fluentPut("SiteID", site == null ? 0 : site.getIntValue("siteID")).fluentPut("SiteName", site == null ? null : site.getString("siteName"))
						.fluentPut("SubAreaID", o.getJSONObject("area") == null ? 0 : o.getJSONObject("area").getIntValue("ID")));
			} else if ("IDCard".equals(type) && o != null && o.containsKey("PeopleName"))
				out.put(key, new JSONObject(true).fluentPut("CustomerName", o.get("PeopleName")).fluentPut("CustomerIdentity", o.get("PeopleIdentity"))
						.fluentPut("CustomerAddress", o.get("PeopleAddress")).fluentPut("CustomerPhotoFront", o.get("PeoplePhotoFront"))
						.fluentPut("CustomerPhotoBack", o.get("PeoplePhotoBack")));
			else if (v instanceof JSONArray && ("Numbers".equals(type) || "Members".equals(type) || "Products".equals(type))) {
				JSONArray rows = new JSONArray();
				for (Object e : (JSONArray) v) {
					JSONObject row = (JSONObject) ((JSONObject) e).clone();
					if ("Numbers".equals(type) && row.getString("Phone") != null)
						row.fluentPut("AccountNumber", row.get("Phone")).fluentPut("UimCode", row.get("UIM")).put("Price", row.get("Prestore"));
					if ("Members".equals(type) && row.getString("AccountNumber") == null)
						row.fluentPut("AccountNumber", row.get("accNbr")).put("UimCode", row.get("UIM"));
					if ("Products".equals(type) && row.containsKey("dealPrice"))
						row.fluentPut("Price", row.get("dealPrice")).put("Title", row.getString("Title") != null ? row.get("Title")
								: row.getString("Name") != null ? row.get("Name") : row.get("GoodsName"));
					rows.add(row);
				}
				out.put(key, rows);
			}
		}
		return out;
	}

	/** Serves the seed orders' receipt files (PDF or HTML, by the path's end) and ID photos. */
	void seedFiles(JSONObject order) throws Exception {
		JSONObject info = info(order);
		for (Object o : order.getJSONArray("Receipt")) {
			JSONObject rc = (JSONObject) o;
			String path = rc.getString("Path");
			if (path.endsWith(".pdf")) {
				server.files.put(path, pdf("Receipt " + rc.getString("ID") + "  Order " + info.getString("SN"), "Customer: "
						+ info.getString("CustomerIdentity") + "   Amount: " + info.getString("Amount")));
				server.fileTypes.put(path, "application/pdf");
			} else {
				server.files.put(path, OrderPages.receipt(rc, info).getBytes("UTF-8"));
				server.fileTypes.put(path, "text/html; charset=utf-8");
			}
		}
		for (String key : info.keySet())
			if (key.contains("Photo") && info.getString(key).startsWith("/uploads/seed-"))
				photo(info.getString(key), key.contains("Back") ? 0x9CC5E8 : 0xF2C49B);
		for (Object d : order.getJSONArray("data"))
			for (Object p : ((JSONObject) d).getJSONObject("fields").values())
				if (p instanceof JSONArray)
					for (Object row : (JSONArray) p)
						if (row instanceof JSONObject && ((JSONObject) row).getString("Picture") != null)
							photo(((JSONObject) row).getString("Picture"), 0xB5D99C);
	}

	/** A plain solid JPEG placeholder served at path. */
	void photo(String path, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 160; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		server.files.put(path, out.toByteArray());
		server.fileTypes.put(path, "image/jpeg");
	}

	static JSONObject info(JSONObject order) {
		return order.getJSONObject("orderInfo");
	}

	public JSONObject find(long id) throws StubServer.Failure {
		synchronized (orders) {
			for (int i = 0; i < orders.size(); i++)
				if (info(orders.getJSONObject(i)).getLongValue("ID") == id)
					return orders.getJSONObject(i);
		}
		throw new StubServer.Failure("没有这个订单");
	}

	public JSONObject findBySN(String sn) throws StubServer.Failure {
		synchronized (orders) {
			for (int i = 0; i < orders.size(); i++)
				if (info(orders.getJSONObject(i)).getString("SN").equals(sn))
					return orders.getJSONObject(i);
		}
		throw new StubServer.Failure("没有这个订单");
	}

	/**
	 * Stores a new order made by the user (status 1, submitted): orderInfo gets its ID, SN, user,
	 * company and time; data holds its actions ({action, ActionForm, fields}) and may be empty. Each
	 * action gets its ID and SN, and its fields are stored in the shape the order screens read (saved).
	 */
	public JSONObject add(Request r, JSONObject orderInfo, JSONObject crmInfo, JSONArray data) {
		JSONObject user = server.accounts.byId(r.userId());
		JSONObject company = server.accounts.company(user.getIntValue("CompanyID"));
		long now = System.currentTimeMillis() / 1000;
		JSONObject order = new JSONObject(true);
		synchronized (orders) {
			int id = ++nextId;
			orderInfo.put("ID", id);
			orderInfo.put("SN", new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", id));
			orderInfo.put("UserID", user.getIntValue("ID"));
			orderInfo.put("UserName", user.getString("UserName"));
			orderInfo.put("CompanyID", company.getIntValue("ID"));
			orderInfo.put("CompanyName", company.getString("Name"));
			orderInfo.put("CityID", company.getString("CityID"));
			orderInfo.put("AreaID", company.getString("AreaID"));
			orderInfo.put("Status", 1);
			orderInfo.put("CreateTime", now);
			order.put("orderInfo", orderInfo);
			order.put("crmInfo", crmInfo == null ? new JSONObject() : crmInfo);
			order.put("data", data == null ? new JSONArray() : data);
			order.put("Receipt", new JSONArray());
			order.put("Records", new JSONArray());
			normalize(order);
			record(order, user, 1, "提交订单");
			orders.add(order);
		}
		return order;
	}

	/**
	 * Adds a receipt to the order: a one-page PDF served at its Path, as a Receipt row {ID, SN, Path,
	 * SignPath, ...}. Returns the row.
	 */
	public JSONObject addReceipt(JSONObject order, String title) throws Exception {
		JSONObject info = info(order);
		JSONArray receipts = order.getJSONArray("Receipt");
		JSONObject rc = new JSONObject(true);
		int id = info.getIntValue("ID") * 10 + receipts.size() + 1;
		String path = "/receipts/" + info.getString("SN") + "-" + id + ".pdf";
		server.files.put(path, pdf(title + " " + info.getString("SN"), "Customer: " + info.getString("CustomerIdentity")
				+ "   Amount: " + info.getString("Amount")));
		server.fileTypes.put(path, "application/pdf");
		rc.put("ID", id);
		rc.put("SN", info.getString("SN"));
		rc.put("CRMSN", "CRM" + info.getString("SN"));
		rc.put("OlNbr", info.getString("SN"));
		rc.put("CreateTime", System.currentTimeMillis() / 1000);
		rc.put("Note", title);
		rc.put("CRMXML", path);
		rc.put("SignPath", "");
		rc.put("Path", path);
		receipts.add(rc);
		return rc;
	}

	/** A real one-page PDF with two lines of (ASCII) text. */
	public static byte[] pdf(String line1, String line2) throws Exception {
		String text = "BT /F1 18 Tf 40 780 Td (" + ascii(line1) + ") Tj 0 -30 Td (" + ascii(line2) + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			pdf.append(String.format("%010d 00000 n \n", offset));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes("ISO-8859-1");
	}

	private static String ascii(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(s).toCharArray())
			sb.append(c < 128 && c != '(' && c != ')' && c != '\\' ? c : '?');
		return sb.toString();
	}

	/** Adds an operation log entry (a Records row) and returns it. */
	public JSONObject record(JSONObject order, JSONObject user, int status, String remarks) {
		JSONObject rec = new JSONObject(true);
		JSONArray records = order.getJSONArray("Records");
		JSONObject company = server.accounts.company(user.getIntValue("CompanyID"));
		rec.put("ID", records.size() + 1);
		rec.put("CompanyID", company == null ? info(order).getIntValue("CompanyID") : company.getIntValue("ID"));
		rec.put("CompanyName", company == null ? "受理中心" : company.getString("Name"));
		rec.put("UserID", user.getIntValue("ID"));
		rec.put("UserName", user.getString("UserName"));
		rec.put("Status", status);
		rec.put("CreateTime", System.currentTimeMillis() / 1000);
		rec.put("Remarks", remarks);
		rec.put("SN", info(order).getString("SN"));
		records.add(rec);
		return rec;
	}

	/** The order in the flat shape of the order list (and of the older detail screen). */
	public static JSONObject flat(JSONObject order) {
		JSONObject info = info(order);
		JSONObject f = new JSONObject(true);
		for (String key : new String[] { "ID", "SN", "Status", "AcceptStatus", "TemplateType", "Type", "TypeName", "Amount",
				"Remarks", "CreateTime", "InstallDate", "CustomerName", "GoodsInfo", "PhoneInfo", "PlanInfo", "CTAddress",
				"AreaName", "SubAreaName" })
			if (info.containsKey(key))
				f.put(key, info.get(key));
		f.put("Section", new JSONObject(true).fluentPut("ID", info.get("CompanyID")).fluentPut("Name", info.getString("CompanyName")));
		f.put("CTUserName", info.getString("CustomerName"));
		f.put("CTCardNumber", info.getString("CustomerIdentity"));
		f.put("CTPictureHeads", info.getString("CustomerPhotoFront"));
		f.put("CTPictureTails", info.getString("CustomerPhotoBack"));
		f.put("AgentCTUserName", info.getString("AgentName"));
		f.put("AgentCTCardNumber", info.getString("AgentIdentity"));
		f.put("AgentCTAddress", info.getString("AgentAddress"));
		f.put("AgentCTPictureHeads", info.getString("AgentPhotoFront"));
		f.put("AgentCTPictureTails", info.getString("AgentPhotoBack"));
		f.put("Consignee", info.getString("ContactName"));
		f.put("Tel", info.getString("ContactTel"));
		f.put("Address", info.getString("ContactAddress"));
		JSONObject crm = order.getJSONObject("crmInfo");
		f.put("AccountNumber", crm == null ? null : crm.getString("AccountNumber"));
		JSONArray actions = new JSONArray();
		for (Object d : order.getJSONArray("data")) {
			JSONObject a = new JSONObject();
			a.put("TypeName", ((JSONObject) d).getJSONObject("action").getString("TypeName"));
			actions.add(a);
		}
		f.put("ActionList", actions);
		JSONArray receipts = new JSONArray();
		for (Object o : order.getJSONArray("Receipt")) {
			JSONObject rc = (JSONObject) o;
			JSONObject a = new JSONObject();
			a.put("ID", rc.get("ID"));
			a.put("Path", rc.getString("SignPath") != null && rc.getString("SignPath").length() > 0 ? rc.getString("SignPath") : rc.getString("Path"));
			receipts.add(a);
		}
		f.put("ReceiptArr", receipts);
		if (receipts.size() > 0)
			f.put("ReceiptPath", receipts.getJSONObject(0).getString("Path"));
		JSONArray history = new JSONArray();
		for (Object o : order.getJSONArray("Records")) {
			JSONObject rec = (JSONObject) o;
			JSONObject h = new JSONObject();
			h.put("userid", rec.get("UserID"));
			h.put("time", rec.get("CreateTime"));
			h.put("note", rec.get("Remarks"));
			h.put("username", rec.get("UserName"));
			h.put("status", rec.get("Status"));
			history.add(h);
		}
		f.put("StatusInfo", history);
		return f;
	}
}
