// Part of the backend stand-in (see StubServer): the ID cards held by each shop's central ID-card
// scanner (stubs/data/devices.json): getIdcardPages lists a company's cards (newest first, paged),
// getIdcardInfo gives one in full, postIdcard stores a card read by a Bluetooth reader, which then
// heads the list.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Devices {

	/** The stored cards of every company (seed data plus the posted ones). */
	public static JSONArray idcards;

	static void register(final StubServer server) throws Exception {
		final JSONArray cards = idcards = StubServer.seed("devices.json").getJSONArray("idcards");

		server.api("getIdcardPages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int company = r.getInt("companyid", -1);
				if (company != companyOf(server, r))
					throw new StubServer.Failure("只能查看本营业厅的身份证");
				String keyword = r.get("keyword");
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (cards) {
					for (int i = cards.size() - 1; i >= 0; i--) {
						JSONObject card = cards.getJSONObject(i);
						if (card.getIntValue("CompanyID") != company)
							continue;
						if (keyword != null && keyword.length() > 0
								&& !(card.getString("Name") + " " + card.getString("Number")).contains(keyword))
							continue;
						JSONObject item = new JSONObject(true);
						item.put("ID", card.getIntValue("ID"));
						item.put("Name", card.getString("Name"));
						item.put("Number", card.getString("Number"));
						found.add(item);
					}
				}
				return StubServer.page(found, r.getInt("p", 1), 10);
			}
		});
		server.api("getIdcardInfo", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				int id = r.getInt("idcardid", -1);
				synchronized (cards) {
					for (int i = 0; i < cards.size(); i++) {
						JSONObject card = cards.getJSONObject(i);
						if (card.getIntValue("ID") == id && card.getIntValue("CompanyID") == companyOf(server, r))
							return card;
					}
				}
				throw new StubServer.Failure("没有这张身份证");
			}
		});
		server.api("postIdcard", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byAccount(r.require("username"));
				if (user == null || user.getIntValue("ID") != r.userId())
					throw new StubServer.Failure("用户名不符");
				JSONObject card = new JSONObject(true);
				for (String pair : r.require("idcard").split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						card.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
				if (card.getString("Name") == null || card.getString("Number") == null || card.getString("Birthday") == null)
					throw new StubServer.Failure("身份证信息不全");
				synchronized (cards) {
					int next = 0;
					for (int i = cards.size() - 1; i >= 0; i--) {
						JSONObject old = cards.getJSONObject(i);
						next = Math.max(next, old.getIntValue("ID"));
						// the same card read again replaces the earlier read
						if (old.getIntValue("CompanyID") == user.getIntValue("CompanyID") && old.getString("Number").equals(card.getString("Number")))
							cards.remove(i);
					}
					card.put("ID", next + 1);
					card.put("CompanyID", user.getIntValue("CompanyID"));
					cards.add(card);
				}
				return null;
			}
		});
	}

	static int companyOf(StubServer server, Request r) {
		return server.accounts.byId(r.userId()).getIntValue("CompanyID");
	}
}
