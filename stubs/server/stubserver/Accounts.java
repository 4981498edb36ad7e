// Part of the backend stand-in (see StubServer): users, companies, login sessions, passwords, push
// device tokens, the app's version and the upload address.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

	/** Endpoints answered without a login. */
	static final Set<String> OPEN_APIS = new HashSet<String>(Arrays.asList("login", "bindAndroidDeviceToken", "getVersion"));

	final StubServer server;
	public final JSONArray users;
	public final JSONArray companies;
	public final JSONObject version;
	/** Push device token to the user id it is bound to (0 when bound to nobody). */
	public final Map<String, Integer> deviceTokens = new ConcurrentHashMap<String, Integer>();

	Accounts(final StubServer server) throws Exception {
		this.server = server;
		JSONObject seed = StubServer.seed("accounts.json");
		users = seed.getJSONArray("users");
		companies = seed.getJSONArray("companies");
		version = seed.getJSONObject("version");
		server.files.put(version.getString("Url"), "PK\u0003\u0004 stand-in package".getBytes("UTF-8"));
		server.fileTypes.put(version.getString("Url"), "application/vnd.android.package-archive");

		server.api("login", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = byAccount(r.get("username"));
				if (user == null || !user.getString("Password").equals(r.get("password")))
					throw new StubServer.Failure("用户名或密码错误");
				String sid = UUID.randomUUID().toString().replace("-", "");
				server.sessions.put(sid, user.getIntValue("ID"));
				r.exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
				user.put("LoginTime", System.currentTimeMillis() / 1000);
				user.put("LoginIP", r.exchange.getRemoteAddress().getAddress().getHostAddress());
				return profile(user);
			}
		});
		server.api("getUserInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = byId(r.getInt("UserID", -1));
				if (user == null)
					throw new StubServer.Failure("没有这个用户");
				return profile(user);
			}
		});
		server.api("postNewPassword", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = byId(r.getInt("userID", -1));
				if (user == null || user.getIntValue("ID") != r.userId())
					throw new StubServer.Failure("只能修改自己的密码");
				if (!user.getString("Password").equals(r.get("currentPassword")))
					throw new StubServer.Failure("原密码不正确");
				String password = r.require("newPassword");
				user.put("Password", password);
				r.message = "密码已修改，请用新密码重新登录";
				return null;
			}
		});
		server.api("bindAndroidDeviceToken", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				deviceTokens.put(r.require("deviceToken"), r.getInt("userID", 0));
				return null;
			}
		});
		server.api("getVersion", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				return version;
			}
		});
		server.page("/index.php/api/common/upload", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				if (r.uploads.isEmpty()) {
					r.send(400, "application/json; charset=utf-8", "{\"error\":\"no file\"}".getBytes("UTF-8"));
					return;
				}
				String field = r.uploads.keySet().iterator().next();
				String name = r.uploadNames.get(field);
				String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
				String path = "/uploads/" + UUID.randomUUID().toString().replace("-", "") + ext;
				server.files.put(path, r.uploads.get(field));
				server.fileTypes.put(path, ext.equalsIgnoreCase(".jpg") ? "image/jpeg" : "application/octet-stream");
				JSONObject answer = new JSONObject(true);
				answer.put("savePath", path);
				answer.put("name", name);
				answer.put("size", r.uploads.get(field).length);
				r.send(200, "application/json; charset=utf-8", answer.toJSONString().getBytes("UTF-8"));
			}
		});
	}

	public JSONObject byAccount(String account) {
		for (int i = 0; i < users.size(); i++)
			if (users.getJSONObject(i).getString("Account").equals(account))
				return users.getJSONObject(i);
		return null;
	}

	public JSONObject byId(int id) {
		for (int i = 0; i < users.size(); i++)
			if (users.getJSONObject(i).getIntValue("ID") == id)
				return users.getJSONObject(i);
		return null;
	}

	public JSONObject company(int id) {
		for (int i = 0; i < companies.size(); i++)
			if (companies.getJSONObject(i).getIntValue("ID") == id)
				return companies.getJSONObject(i);
		return null;
	}

	/** The user as the app reads it: no password, the company's name as Name, the company info. */
	JSONObject profile(JSONObject user) {
		JSONObject p = (JSONObject) user.clone();
		p.remove("Password");
		JSONObject company = company(user.getIntValue("CompanyID"));
		p.put("Name", company.getString("Name"));
		p.put("CompanyInfo", company);
		return p;
	}
}
