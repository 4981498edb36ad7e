// Part of the backend stand-in (see StubServer): the order web pages (the queue page and the page of
// one order, which the app opens for TemplateType 2 orders and on phones), the HTML receipts, and
// the outside signature service (which can't be had either): its signing interface, the signed
// copies it keeps and the download of its signing app's APK.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OrderPages {

	/** The signature service's interface, below the address of the setting signature_address. */
	public static final String SIGNATURE_SERVICE = "/signa/service/QzAction!signaturenInterface.action";
	/** The signing app's APK, the path of the setting signature_app_url's default. */
	public static final String SIGNATURE_APK = "/index.php/version/index/down/name/signature/symbol/index/default.shtml";

	static final String[] STATUS = { "回收站", "待处理", "转社区", "审核退回", "已经受理", "待收银" };

	static void register(final StubServer server) throws Exception {
		server.files.put(SIGNATURE_APK, "PK\u0003\u0004 stand-in signing app".getBytes("UTF-8"));
		server.fileTypes.put(SIGNATURE_APK, "application/vnd.android.package-archive");

		server.page("/index.php/api/storewap/acclist/", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject user = WebPages.user(r);
				List<JSONObject> queue = new ArrayList<JSONObject>();
				synchronized (server.orders.orders) {
					for (Object o : server.orders.orders) {
						JSONObject info = Orders.info((JSONObject) o);
						if (user != null && info.getIntValue("Status") == 1 && info.getIntValue("CompanyID") == user.getIntValue("CompanyID"))
							queue.add(info);
					}
				}
				Collections.sort(queue, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Long.compare(a.getLongValue("CreateTime"), b.getLongValue("CreateTime"));
					}
				});
				StringBuilder body = new StringBuilder("<table border=\"1\"><tr><th>排队</th><th>订单号</th><th>客户</th><th>状态</th></tr>");
				for (int i = 0; i < queue.size(); i++) {
					JSONObject info = queue.get(i);
					boolean mine = user != null && info.getIntValue("UserID") == user.getIntValue("ID");
					body.append("<tr><td>").append(i + 1).append("</td><td>").append(esc(info.getString("SN"))).append(mine ? "（我的）" : "")
							.append("</td><td>").append(esc(info.getString("CustomerName"))).append("</td><td>")
							.append(info.getIntValue("AcceptStatus") == 1 ? "受理中" : "待受理").append("</td></tr>");
				}
				body.append("</table><p>共 ").append(queue.size()).append(" 单排队</p>");
				WebPages.html(r, user, "排队进度", body.toString());
			}
		});

		server.page("/index.php/api/Storewap/orderinfo/", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject user = WebPages.user(r);
				JSONObject order;
				try {
					order = Orders.ofCompany(server.orders.findBySN(String.valueOf(WebPages.segment(r, "sn"))), user);
				} catch (Exception ex) {
					WebPages.html(r, user, "订单详情", "<p>没有这个订单</p>");
					return;
				}
				WebPages.html(r, user, "订单 " + Orders.info(order).getString("SN"), orderHtml(order, server.address()));
			}
		});

		server.page(SIGNATURE_SERVICE, new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject answer = new JSONObject(true);
				String[] m = String.valueOf(r.get("m")).split("\\|");
				JSONObject order = null, rc = null;
				try {
					order = server.orders.find(Long.parseLong(m[0]));
					rc = Orders.receipt(order, Integer.parseInt(m[1]));
				} catch (Exception ex) {
				}
				if (!"dx_gs_qz_yz".equals(r.get("wy_j")) || !"TX_DX".equals(r.get("wy_h")) || rc == null || r.get("u") == null) {
					answer.put("error", "参数错误");
					r.send(400, "application/json; charset=utf-8", answer.toJSONString().getBytes("UTF-8"));
					return;
				}
				if (Orders.signed(rc)) {
					answer.put("signaturen_id", "ok");
				} else {
					synchronized (server.orders.signatures) {
						String id = "QZ" + (1001 + server.orders.signatures.size());
						JSONObject job = new JSONObject(true);
						job.put("OrderID", Orders.info(order).getIntValue("ID"));
						job.put("SN", Orders.info(order).getString("SN"));
						job.put("ReceiptID", rc.getIntValue("ID"));
						job.put("Url", r.get("u"));
						job.put("Signer", r.get("s"));
						job.put("City", m.length > 3 ? m[3] : null);
						job.put("Area", m.length > 5 ? m[5] : null);
						server.orders.signatures.put(id, job);
						answer.put("signaturen_id", id);
					}
				}
				r.send(200, "application/json; charset=utf-8", answer.toJSONString().getBytes("UTF-8"));
			}
		});

		// The signed copy of a receipt, kept by the signature service under its signing job's id.
		server.page("/signa/signed/", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				String id = r.path.substring("/signa/signed/".length()).replace(".pdf", "");
				JSONObject job = server.orders.signatures.getJSONObject(id);
				if (job == null) {
					r.send(404, "text/plain; charset=utf-8", "no such signature".getBytes("UTF-8"));
					return;
				}
				r.send(200, "application/pdf", Orders.pdf("Signed receipt " + job.getString("ReceiptID") + "  Order " + job.getString("SN"),
						"Signature " + id + "  signed at " + job.getString("Signer")));
			}
		});
	}

	/** The page of one order: header, customer, contact, each action's fields, receipts and log. */
	static String orderHtml(JSONObject order, String address) throws Exception {
		JSONObject info = Orders.info(order);
		int status = info.getIntValue("Status");
		StringBuilder b = new StringBuilder("<p>状态：").append(status == 10 ? "撤销" : status < STATUS.length ? STATUS[status] : "")
				.append("<br>类型：").append(esc(info.getString("TypeName"))).append("<br>金额：¥").append(info.getString("Amount"))
				.append("<br>创建：").append(time(info.getLongValue("CreateTime"))).append("</p><p>客户：").append(esc(info.getString("CustomerName")))
				.append(" ").append(esc(info.getString("CustomerIdentity"))).append("<br>联系人：").append(esc(info.getString("ContactName")))
				.append(" ").append(esc(info.getString("ContactTel"))).append(" ").append(esc(info.getString("ContactAddress")))
				.append("<br>备注：").append(esc(info.getString("Remarks"))).append("</p>");
		for (Object d : order.getJSONArray("data")) {
			JSONObject entry = (JSONObject) d;
			b.append("<h4>").append(esc(entry.getJSONObject("action").getString("TypeName"))).append("</h4><p>");
			for (Object f : entry.getJSONArray("ActionForm")) {
				JSONObject form = (JSONObject) f;
				b.append(esc(form.getString("label"))).append("：").append(esc(text(form.getString("type"), entry.getJSONObject("fields").get(form.getString("key"))))).append("<br>");
			}
			b.append("</p>");
		}
		JSONArray receipts = order.getJSONArray("Receipt");
		JSONObject set = new JSONObject(true);
		JSONArray files = new JSONArray();
		for (Object o : receipts) {
			JSONObject rc = (JSONObject) o;
			files.add(new JSONObject(true).fluentPut("ID", rc.get("ID")).fluentPut("Path", Orders.signed(rc) ? rc.get("SignPath") : rc.get("Path")));
		}
		set.put("OrderID", info.getIntValue("ID"));
		set.put("Files", files);
		b.append("<h4>凭证</h4><ul>");
		for (int i = 0; i < files.size(); i++) {
			String path = files.getJSONObject(i).getString("Path");
			b.append("<li><a href=\"app://show_receipt?json=").append(URLEncoder.encode(set.toJSONString(), "UTF-8")).append("&DisplayIndex=").append(i)
					.append("\">")
					.append(receipts.getJSONObject(i).getString("Note").length() > 0 ? esc(receipts.getJSONObject(i).getString("Note")) : "单据 " + (i + 1)).append("</a>");
			if (path.endsWith(".pdf"))
				b.append(" <a href=\"").append(path.startsWith("http") ? path : address + path).append("\">下载 PDF</a>");
			b.append("</li>");
		}
		b.append("</ul><h4>操作记录</h4><ul>");
		for (Object o : order.getJSONArray("Records")) {
			JSONObject rec = (JSONObject) o;
			b.append("<li>").append(time(rec.getLongValue("CreateTime"))).append(" ").append(esc(rec.getString("UserName"))).append("：")
					.append(esc(rec.getString("Remarks"))).append("</li>");
		}
		return b.append("</ul>").toString();
	}

	/** A stored field as text, by its input type. */
	static String text(String type, Object v) {
		if (v == null)
			return "无";
		if (v instanceof JSONArray) {
			StringBuilder sb = new StringBuilder();
			for (Object e : (JSONArray) v) {
				JSONObject row = (JSONObject) e;
				String s = row.getString("Title") != null ? row.getString("Title") + " " + row.getString("IMEI")
						: row.getString("PackageName") != null ? row.getString("PackageName") : row.getString("AccountNumber");
				sb.append(sb.length() > 0 ? "，" : "").append(s);
			}
			return sb.toString();
		}
		if (!(v instanceof JSONObject))
			return String.valueOf(v);
		JSONObject o = (JSONObject) v;
		for (String key : new String[] { "PlanItemName", "AddressDesc", "AgreementName", "CustomerName" })
			if (o.containsKey(key))
				return o.getString(key);
		if ("ServiceTime".equals(type))
			return o.getString("ContainerDate") + " " + o.getString("StartTime");
		if ("BillingOption".equals(type))
			return o.getString("AgreementName") + " ¥" + o.getString("Price");
		return JSON.toJSONString(o);
	}

	/** A receipt in HTML: the order's header and the receipt's note. */
	static String receipt(JSONObject rc, JSONObject info) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(rc.getString("Note")) + "</title></head><body>"
				+ "<h3>" + esc(info.getString("CompanyName")) + " 业务凭证</h3><p>凭证号：" + esc(rc.getString("CRMSN")) + "<br>订单号："
				+ esc(info.getString("SN")) + "<br>客户：" + esc(info.getString("CustomerName")) + "<br>金额：¥" + info.getString("Amount")
				+ "<br>日期：" + time(info.getLongValue("CreateTime")) + "</p><p>客户签名：</p></body></html>";
	}

	static String time(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
