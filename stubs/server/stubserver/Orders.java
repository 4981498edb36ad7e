// Part of the backend stand-in (see StubServer): the orders. Each order is kept in the detail shape
// that getOrderInfo answers ({orderInfo, crmInfo, data: [{action, ActionForm, fields}], Receipt,
// Records}); the list (getOrders) and the older screens read the flat shape made from it by flat().
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Orders {

	final StubServer server;
	public final JSONArray orders;
	int nextId;

	Orders(final StubServer server) throws Exception {
		this.server = server;
		orders = StubServer.seed("orders.json").getJSONArray("orders");
		for (int i = 0; i < orders.size(); i++)
			nextId = Math.max(nextId, info(orders.getJSONObject(i)).getIntValue("ID"));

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
	 * company and time; data holds its actions ({action, ActionForm, fields}) and may be empty.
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
		rc.put("CRMXML", "");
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

	/** Adds an operation log entry (a Records row). */
	public void record(JSONObject order, JSONObject user, int status, String remarks) {
		JSONObject rec = new JSONObject(true);
		JSONArray records = order.getJSONArray("Records");
		rec.put("ID", records.size() + 1);
		rec.put("CompanyID", user.getIntValue("CompanyID"));
		rec.put("CompanyName", server.accounts.company(user.getIntValue("CompanyID")).getString("Name"));
		rec.put("UserID", user.getIntValue("ID"));
		rec.put("UserName", user.getString("UserName"));
		rec.put("Status", status);
		rec.put("CreateTime", System.currentTimeMillis() / 1000);
		rec.put("Remarks", remarks);
		rec.put("SN", info(order).getString("SN"));
		records.add(rec);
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
