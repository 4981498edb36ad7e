// Part of the backend stand-in (see StubServer): the web pages the app opens in its WebView.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebPages {

	static void register(final StubServer server) throws Exception {
		final JSONObject home = Home.data;
		final JSONArray feedback = new JSONArray();

		// The settings pages: /index.php/api/storewap/<about|inst|feedback|jobnumber>/client/<touch|phone>/...
		StubServer.Page settings = new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject user = user(r);
				String name = segment(r, "storewap");
				StringBuilder body = new StringBuilder();
				if (user == null) {
					html(r, null, null, null);
					return;
				}
				JSONObject company = server.accounts.company(user.getIntValue("CompanyID"));
				if ("about".equals(name)) {
					body.append("<p>").append(esc(company.getString("Name"))).append("</p><p>").append(esc(company.getString("CityName")))
							.append(esc(company.getString("AreaName"))).append("</p><p>客服电话：").append(home.getString("hotline")).append("</p>");
					html(r, user, "关于我们", body.toString());
				} else if ("inst".equals(name)) {
					list(body, home.getJSONObject("manual").getJSONArray("touch".equals(segment(r, "client")) ? "touch" : "phone"));
					html(r, user, "使用说明", body.toString());
				} else if ("feedback".equals(name)) {
					synchronized (feedback) {
						if (r.get("content") != null && r.get("content").trim().length() > 0) {
							JSONObject item = new JSONObject(true);
							item.put("UserID", user.getIntValue("ID"));
							item.put("Content", r.get("content").trim());
							feedback.add(item);
						}
						List<Object> mine = new ArrayList<Object>();
						for (int i = 0; i < feedback.size(); i++)
							if (feedback.getJSONObject(i).getIntValue("UserID") == user.getIntValue("ID"))
								mine.add(feedback.getJSONObject(i).getString("Content"));
						body.append("<form method=\"post\"><textarea name=\"content\"></textarea><button>提交</button></form><p>已提交的意见：</p>");
						list(body, mine);
					}
					html(r, user, "意见反馈", body.toString());
				} else {
					if (r.get("jobnumber") != null)
						user.put("JobNumber", r.get("jobnumber").trim());
					body.append("<p>当前工号：").append(esc(user.getString("JobNumber") == null ? "未设置" : user.getString("JobNumber")))
							.append("</p><form method=\"post\"><input name=\"jobnumber\"><button>保存</button></form>");
					html(r, user, "编辑工号", body.toString());
				}
			}
		};
		for (String name : new String[] { "about", "inst", "feedback", "jobnumber" })
			server.page("/index.php/api/storewap/" + name + "/", settings);
		// The pages of the home icons and ads: /index.php/wap/<notice|sales|guide>/...
		StubServer.Page icons = new StubServer.Page() {
			public void handle(Request r) throws Exception {
				JSONObject user = user(r);
				String name = segment(r, "wap");
				StringBuilder body = new StringBuilder();
				if (user == null) {
					html(r, null, null, null);
				} else if ("notice".equals(name)) {
					list(body, home.getJSONObject("notices").getJSONArray(user.getString("CompanyID")));
					html(r, user, server.accounts.company(user.getIntValue("CompanyID")).getString("Name") + "公告", body.toString());
				} else if ("guide".equals(name)) {
					list(body, home.getJSONArray("guide"));
					html(r, user, "办理指南", body.toString());
				} else {
					List<Object> rows = new ArrayList<Object>();
					synchronized (server.orders.orders) {
						for (int i = 0; i < server.orders.orders.size(); i++) {
							JSONObject info = Orders.info(server.orders.orders.getJSONObject(i));
							if (info.getIntValue("UserID") == user.getIntValue("ID"))
								rows.add(info.getString("SN") + " " + info.getString("CustomerName") + " " + info.getString("Amount") + " 元");
						}
					}
					body.append("<p>").append(esc(user.getString("UserName"))).append(" 共 ").append(rows.size()).append(" 单</p>");
					list(body, rows);
					html(r, user, "我的业绩", body.toString());
				}
			}
		};
		for (String name : new String[] { "notice", "guide", "sales" })
			server.page("/index.php/wap/" + name, icons);
	}

	static void list(StringBuilder body, List<Object> items) {
		body.append("<ul>");
		for (Object item : items)
			body.append("<li>").append(esc(String.valueOf(item))).append("</li>");
		body.append("</ul>");
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The value after /name/ in the path, or null. */
	public static String segment(Request r, String name) {
		String[] parts = r.path.split("/");
		for (int i = 0; i + 1 < parts.length; i++)
			if (parts[i].equalsIgnoreCase(name))
				return parts[i + 1];
		return null;
	}

	/**
	 * The user a page is for: the path's userid checked with its verify token (the MD5 of a session
	 * id of that user and the user id, see Server.makeEncStr), else the session cookie; null if neither.
	 */
	public static JSONObject user(Request r) throws Exception {
		String userid = segment(r, "userid"), verify = segment(r, "verify");
		if (userid != null && verify != null)
			for (Map.Entry<String, Integer> s : r.server.sessions.entrySet())
				if (String.valueOf(s.getValue()).equals(userid) && md5(s.getKey() + userid).equals(verify))
					return r.server.accounts.byId(s.getValue());
		Integer id = r.userId();
		return id == null ? null : r.server.accounts.byId(id);
	}

	/** Answers a page with this title and body, or the login notice when user(r) is null. */
	public static void html(Request r, JSONObject user, String title, String body) throws Exception {
		if (user == null) {
			title = "请先登录";
			body = "<p>登录已失效，请重新登录。</p>";
		}
		r.sendHtml("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>");
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
