// Part of the backend stand-in (see StubServer): the CRM web pages the business-number section of the
// form-based order opens: a customer's detail with the numbers of their offer (picking one hands it
// back to the app through the JS bridge, app.dismiss(number)), and the form that creates a customer.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormPages {

	static void register(final StubServer server) throws Exception {
		server.page("/index.php/api/Storewap/index/", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				String number = WebPages.segment(r, "number");
				JSONObject c = Forms.of(server).customer(number);
				if (c == null) {
					WebPages.html(r, WebPages.user(r), "客户详情", "<p>未查询到号码 " + esc(number) + " 的客户。</p>");
					return;
				}
				StringBuilder body = new StringBuilder();
				body.append("<p>客户：").append(esc(c.getString("CustomerName"))).append("</p><p>").append(esc(c.getString("IdentityName")))
						.append("：").append(esc(c.getString("IdentityNumber"))).append("</p><ul>");
				for (Object o : c.getJSONArray("Members")) {
					JSONObject m = (JSONObject) o;
					body.append("<li>").append(esc(m.getString("prodSpecName"))).append(" ").append(esc(m.getString("accNbr")))
							.append(" ").append(esc(m.getString("statusName"))).append(" <button onclick=\"app.dismiss('")
							.append(esc(m.getString("accNbr"))).append("')\">办理</button></li>");
				}
				WebPages.html(r, WebPages.user(r), "客户详情", body.append("</ul>").toString());
			}
		});
		server.page("/index.php/api/Storewap/newCustAdd/", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject user = WebPages.user(r);
				String name = r.get("CustomerName"), identity = r.get("IdentityNumber"), phone = r.get("AccountNumber");
				String error = "";
				if (user != null && name != null) {
					if (name.trim().isEmpty() || identity == null || identity.trim().isEmpty() || phone == null || phone.trim().isEmpty())
						error = "请填写完整的客户资料";
					else if (Forms.of(server).customer(identity) != null || Forms.of(server).customer(phone) != null)
						error = "该客户已存在";
					else {
						JSONArray customers = Forms.of(server).customers;
						JSONObject c = new JSONObject(true);
						c.put("CustomerID", "C" + (10001 + customers.size()));
						c.put("CustomerName", name.trim());
						c.put("IdentityType", "1");
						c.put("IdentityName", "身份证");
						c.put("IdentityNumber", identity.trim());
						c.put("AreaCode", "0571");
						c.put("AccountNumber", phone.trim());
						c.put("NumberTypeID", "1");
						c.put("NumberTypeName", "移动电话");
						c.put("Members", new JSONArray());
						customers.add(c);
						WebPages.html(r, user, "新建客户", "<p>客户 " + esc(name) + " 已创建，业务号码 " + esc(phone)
								+ "。</p><button onclick=\"app.dismiss('" + esc(phone) + "')\">完成</button>");
						return;
					}
				}
				String number = WebPages.segment(r, "number");
				WebPages.html(r, user, "新建客户", "<p style=\"color:red\">" + error + "</p><form method=\"post\">"
						+ "<p>姓名 <input name=\"CustomerName\"></p><p>身份证号码 <input name=\"IdentityNumber\" value=\""
						+ esc(number) + "\"></p><p>业务号码 <input name=\"AccountNumber\"></p><button type=\"submit\">创建</button></form>");
			}
		});
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
