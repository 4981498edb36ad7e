// Part of the backend stand-in (see StubServer): the web pages the app opens in its WebView.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.util.Map;

public class WebPages {

	static void register(StubServer server) throws Exception {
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
