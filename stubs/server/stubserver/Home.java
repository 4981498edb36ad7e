// Part of the backend stand-in (see StubServer): the home icons per company, the head ads, the
// company info, the company chat and the placeholder images (solid PNGs made here) the icons and ads show.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class Home {

	/** The seed data of stubs/data/home.json as the server now holds it. */
	public static JSONObject data;
	static final Pattern IMAGE = Pattern.compile("/files/img/([0-9a-fA-F]{6})(?:-(\\d+)x(\\d+))?\\.png");

	static void register(final StubServer server) throws Exception {
		data = StubServer.seed("home.json");
		final JSONObject home = data;

		server.api("getAppsID", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONArray icons = home.getJSONObject("icons").getJSONArray(String.valueOf(r.getInt("CompanyID", -1)));
				if (icons == null)
					throw new StubServer.Failure("没有这个营业厅");
				// The phone client (every account type but 3) opens the form-based sale entry with
				// its own key, so an icon may carry a phone_link for it.
				boolean phone = server.accounts.byId(r.userId()).getIntValue("Type") != 3;
				JSONArray answer = new JSONArray();
				for (int i = 0; i < icons.size(); i++) {
					JSONObject icon = (JSONObject) icons.getJSONObject(i).clone();
					if (phone && icon.containsKey("phone_link"))
						icon.put("link", icon.getString("phone_link"));
					icon.remove("phone_link");
					icon.put("icon", absolute(r, icon.getString("icon")));
					icon.put("link", absolute(r, icon.getString("link")));
					answer.add(icon);
				}
				return answer;
			}
		});
		server.api("getHeadAd", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				return home.getJSONArray("ads");
			}
		});
		server.api("getCompanyInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject company = server.accounts.company(r.getInt("companyID", -1));
				if (company == null)
					throw new StubServer.Failure("没有这个营业厅");
				return company;
			}
		});
		server.api("postChat", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.getInt("userid", -1));
				if (user == null || user.getIntValue("ID") != r.userId())
					throw new StubServer.Failure("只能以自己的账号发送消息");
				JSONArray posts = JSON.parseArray(r.require("message"));
				for (int i = 0; i < posts.size(); i++)
					post(user.getIntValue("ID"), user.getIntValue("CompanyID"), posts.getJSONObject(i).getString("Type"),
							posts.getJSONObject(i).getString("Content"));
				return null;
			}
		});
		server.api("getChatMessages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int company = r.getInt("companyid", -1);
				long last = Long.parseLong(r.get("lastMessageID") == null ? "0" : r.get("lastMessageID"));
				// At most 20 a batch, the oldest first taken, answered newest first: the app asks
				// again at once for the rest.
				List<Object> found = new ArrayList<Object>();
				JSONArray chat = home.getJSONArray("chat");
				synchronized (chat) {
					for (int i = 0; i < chat.size() && found.size() < 20; i++)
						if (chat.getJSONObject(i).getIntValue("CompanyID") == company && chat.getJSONObject(i).getLongValue("ID") > last)
							found.add(0, chat.getJSONObject(i));
				}
				return found;
			}
		});
		server.page("/files/img/", new StubServer.Page() {
			public void handle(Request r) throws Exception {
				Matcher m = IMAGE.matcher(r.path);
				if (!m.matches()) {
					r.send(404, "text/plain", new byte[0]);
					return;
				}
				int w = m.group(2) == null ? 96 : Integer.parseInt(m.group(2));
				int h = m.group(3) == null ? 96 : Integer.parseInt(m.group(3));
				BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = image.createGraphics();
				g.setColor(new Color(Integer.parseInt(m.group(1), 16)));
				g.fillRect(0, 0, w, h);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				r.send(200, "image/png", out.toByteArray());
			}
		});
	}

	/** Stores a chat message of this user (0: a system broadcast) and returns it. */
	public static JSONObject post(int userId, int companyId, String type, String content) {
		JSONArray chat = data.getJSONArray("chat");
		synchronized (chat) {
			JSONObject message = new JSONObject(true);
			message.put("ID", chat.isEmpty() ? 1 : chat.getJSONObject(chat.size() - 1).getLongValue("ID") + 1);
			message.put("UserID", userId);
			message.put("CompanyID", companyId);
			message.put("CreateTime", System.currentTimeMillis() / 1000);
			message.put("Type", type == null ? "Text" : type);
			message.put("Content", content);
			chat.add(message);
			return message;
		}
	}

	/**
	 * The "body" extra of a push as the Umeng service hands it to the app's push service: the raw
	 * text ("chat?message=…" or "order?id=…&status=…&sn=…") in a JSON {raw}, URL-encoded as body.text.
	 */
	public static String push(String raw) throws Exception {
		JSONObject payload = new JSONObject();
		payload.put("raw", raw);
		JSONObject text = new JSONObject();
		text.put("text", java.net.URLEncoder.encode(payload.toJSONString(), "UTF-8"));
		JSONObject body = new JSONObject();
		body.put("body", text);
		return body.toJSONString();
	}

	/** "{server}" in the seed stands for this server's address as the app reached it. */
	static String absolute(Request r, String value) {
		return value.replace("{server}", "http://" + r.exchange.getRequestHeaders().getFirst("Host"));
	}
}
