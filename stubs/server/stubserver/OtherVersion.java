// Part of the backend stand-in (see StubServer): the endpoints of the program's other version, which
// the app's today's orders screen and its agreement signing call: today's orders of a user, the
// company's order queue (worked through by the back office one order each serviceMillis), and the
// agreements to sign before an order is processed (stubs/data/agreements.json) with their sheets
// (one-page PDFs made here, served from /agreements/).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class OtherVersion {

	static final Map<StubServer, OtherVersion> all = Collections.synchronizedMap(new WeakHashMap<StubServer, OtherVersion>());

	final StubServer server;
	final JSONArray agreements;
	/** How long the back office takes over one order of a company's queue. */
	public long serviceMillis = 20000;
	/** Company id to the time the back office took up the order it is working on. */
	final Map<Integer, Long> takenUp = new HashMap<Integer, Long>();

	static void register(StubServer server) throws Exception {
		all.put(server, new OtherVersion(server));
	}

	public static OtherVersion of(StubServer server) {
		return all.get(server);
	}

	OtherVersion(final StubServer server) throws Exception {
		this.server = server;
		agreements = StubServer.seed("agreements.json").getJSONArray("agreements");

		server.api("getTodayOrders", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				if (r.getInt("userid", -1) != user.getIntValue("ID"))
					throw new StubServer.Failure("只能查看自己的订单");
				queue(user.getIntValue("CompanyID"));
				String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
				JSONArray answer = new JSONArray();
				synchronized (server.orders.orders) {
					for (int i = server.orders.orders.size() - 1; i >= 0; i--) {
						JSONObject info = Orders.info(server.orders.orders.getJSONObject(i));
						if (info.getIntValue("UserID") == user.getIntValue("ID")
								&& today.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(info.getLongValue("CreateTime") * 1000))))
							answer.add(Orders.flat(server.orders.orders.getJSONObject(i)));
					}
				}
				return answer;
			}
		});

		// Per SN of the user's company: Status 1 in progress, 2 waiting (Rank: its place among the
		// waiting orders, Total: its place when it was first looked at), else the order's status.
		server.api("listOrderStatus", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				List<JSONObject> queue = queue(user.getIntValue("CompanyID"));
				JSONArray answer = new JSONArray();
				for (String sn : String.valueOf(r.get("SN")).split(",")) {
					JSONObject order;
					try {
						order = Orders.ofCompany(server.orders.findBySN(sn.trim()), user);
					} catch (StubServer.Failure notOurs) {
						continue;
					}
					JSONObject info = Orders.info(order);
					JSONObject status = new JSONObject(true);
					status.put("ID", info.getIntValue("ID"));
					status.put("SN", info.getString("SN"));
					int place = queue.indexOf(order);
					if (info.getIntValue("Status") != 1 || place < 0) {
						status.put("Status", info.getIntValue("Status"));
					} else if (info.getIntValue("AcceptStatus") == 1) {
						status.put("Status", 1);
					} else {
						// the first of the queue is in progress, so the place is the rank
						int rank = place;
						if (!info.containsKey("QueueTotal"))
							info.put("QueueTotal", rank);
						status.put("Status", 2);
						status.put("Rank", rank);
						status.put("Total", info.getIntValue("QueueTotal"));
					}
					answer.add(status);
				}
				return answer;
			}
		});

		// The company's agreements; those that go with one of the order's actions come checked.
		server.api("getAgreementList", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				JSONObject order = Orders.ofCompany(server.orders.findBySN(r.require("SN")), user);
				List<Integer> types = new ArrayList<Integer>();
				for (Object d : order.getJSONArray("data"))
					types.add(((JSONObject) d).getJSONObject("action").getIntValue("Type"));
				JSONArray answer = new JSONArray();
				for (Object o : agreements) {
					JSONObject a = (JSONObject) o;
					if (a.getIntValue("CompanyID") != user.getIntValue("CompanyID"))
						continue;
					boolean checked = false;
					for (Object t : a.getJSONArray("Types"))
						checked |= types.contains(((Number) t).intValue());
					answer.add(new JSONObject(true).fluentPut("ID", a.get("ID")).fluentPut("Name", a.get("Name"))
							.fluentPut("IsChecked", checked ? 1 : 0));
				}
				return answer;
			}
		});

		// One sheet per agreement (ID "3,7,"), filled in for the order; answers their paths.
		server.api("createAgreementSheet", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				JSONObject user = server.accounts.byId(r.userId());
				JSONObject info = Orders.info(Orders.ofCompany(server.orders.findBySN(r.require("SN")), user));
				JSONArray paths = new JSONArray();
				for (String id : String.valueOf(r.get("ID")).split(",")) {
					if (id.trim().length() == 0)
						continue;
					JSONObject a = null;
					for (Object o : agreements)
						if (String.valueOf(((JSONObject) o).get("ID")).equals(id.trim())
								&& ((JSONObject) o).getIntValue("CompanyID") == user.getIntValue("CompanyID"))
							a = (JSONObject) o;
					if (a == null)
						throw new StubServer.Failure("没有这份协议：" + id);
					String path = "/agreements/" + info.getString("SN") + "-" + id.trim() + ".pdf";
					server.files.put(path, Orders.pdf("Agreement " + id.trim() + "  Order " + info.getString("SN"),
							"Customer: " + info.getString("CustomerIdentity")));
					server.fileTypes.put(path, "application/pdf");
					paths.add(path);
				}
				return paths;
			}
		});
	}

	/**
	 * The company's queue: its submitted orders (status 1), the one in progress first, then the
	 * waiting ones oldest first. The back office takes up the first at once and finishes it
	 * (status 4) serviceMillis later, then takes up the next.
	 */
	synchronized List<JSONObject> queue(int company) {
		List<JSONObject> queue = new ArrayList<JSONObject>();
		synchronized (server.orders.orders) {
			for (Object o : server.orders.orders) {
				JSONObject info = Orders.info((JSONObject) o);
				if (info.getIntValue("CompanyID") == company && info.getIntValue("Status") == 1)
					queue.add((JSONObject) o);
			}
		}
		Collections.sort(queue, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int taken = Orders.info(b).getIntValue("AcceptStatus") - Orders.info(a).getIntValue("AcceptStatus");
				return taken != 0 ? taken : Long.compare(key(a), key(b));
			}

			long key(JSONObject o) {
				return Orders.info(o).getLongValue("CreateTime") * 100000 + Orders.info(o).getIntValue("ID");
			}
		});
		long now = System.currentTimeMillis();
		long since = takenUp.containsKey(company) ? takenUp.get(company) : now;
		boolean finished = false;
		while (!queue.isEmpty()) {
			JSONObject head = queue.get(0);
			if (Orders.info(head).getIntValue("AcceptStatus") != 1) {
				Orders.info(head).put("AcceptStatus", 1);
				server.orders.record(head, Orders.BACKOFFICE, 1, "开始受理");
				if (!finished)
					since = now;
			}
			if (now - since < serviceMillis)
				break;
			Orders.info(head).put("Status", 4);
			server.orders.record(head, Orders.BACKOFFICE, 4, "受理成功");
			queue.remove(0);
			since += serviceMillis;
			finished = true;
		}
		takenUp.put(company, since);
		return queue;
	}
}
