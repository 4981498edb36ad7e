// Part of the backend stand-in (see StubServer): the shop's goods (stubs/data/products.json) with their
// pictures (solid PNGs made here, served from /files/goods/), prices, descriptions and serial numbers
// (IMEI). Each IMEI has a Status (0 in stock, 1 lent to UserID, 2 sold, 3 returned) and a lock held by
// the user who is putting it into an order; an order sells the IMEIs it locked.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Products {

	static final Map<StubServer, Products> all = Collections.synchronizedMap(new WeakHashMap<StubServer, Products>());

	final StubServer server;
	public final JSONArray goods;
	/** IMEI to the user id holding its lock. */
	public final Map<String, Integer> locks = new ConcurrentHashMap<String, Integer>();

	static void register(StubServer server) throws Exception {
		all.put(server, new Products(server));
	}

	public static Products of(StubServer server) {
		return all.get(server);
	}

	Products(final StubServer server) throws Exception {
		this.server = server;
		goods = StubServer.seed("products.json").getJSONArray("goods");
		for (int i = 0; i < goods.size(); i++) {
			JSONObject g = goods.getJSONObject(i);
			String path = "/files/goods/" + g.getIntValue("ID") + ".png";
			g.put("Picture", path);
			server.files.put(path, png(Color.decode(g.getString("Color"))));
			server.fileTypes.put(path, "image/png");
		}

		server.api("checkIMEI", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String imei = r.require("imei");
				JSONObject product = productOf(r.getInt("companyid", -1), imei);
				if (product == null)
					throw new StubServer.Failure("库存中没有串码 " + imei);
				String why = unavailable(serial(product, imei), r.userId());
				if (why != null)
					throw new StubServer.Failure(why);
				JSONObject answer = view(product);
				answer.put("IMEI", imei);
				return answer;
			}
		});
		server.api("getIMEIPages", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String text = r.get("imei") == null ? "" : r.get("imei");
				int goodsId = r.getInt("goodsid", -1);
				List<JSONObject> found = new ArrayList<JSONObject>();
				synchronized (goods) {
					for (JSONObject g : company(r.getInt("companyid", -1))) {
						if (goodsId > 0 && g.getIntValue("ID") != goodsId)
							continue;
						for (Object o : g.getJSONArray("IMEIs")) {
							JSONObject s = (JSONObject) o;
							if (s.getString("IMEI").contains(text) && unavailable(s, r.userId()) == null) {
								JSONObject item = view(g);
								item.put("IMEI", s.getString("IMEI"));
								found.add(item);
							}
						}
					}
				}
				return StubServer.page(found, r.getInt("p", 1), 10);
			}
		});
		server.api("postLockIMEI", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String imei = r.require("imei");
				synchronized (goods) {
					JSONObject product = productOf(r.getInt("companyid", -1), imei);
					if (product == null)
						throw new StubServer.Failure("库存中没有串码 " + imei);
					String why = unavailable(serial(product, imei), r.userId());
					if (why != null)
						throw new StubServer.Failure(why);
					locks.put(imei, r.userId());
				}
				return null;
			}
		});
		server.api("postUnLockIMEI", new StubServer.Api() {
			public Object handle(Request r) throws Exception {
				String imei = r.require("imei");
				synchronized (goods) {
					if (!r.userId().equals(locks.get(imei)))
						throw new StubServer.Failure("串码 " + imei + " 不是您锁定的");
					locks.remove(imei);
				}
				return null;
			}
		});
	}

	/** Why the serial can't go into an order of this user, or null when it can. */
	String unavailable(JSONObject serial, Integer user) {
		int status = serial.getIntValue("Status");
		if (status == 2)
			return "该终端已售出";
		if (status == 1 && !user.equals(serial.getInteger("UserID")))
			return "该终端已借出";
		if (locks.containsKey(serial.getString("IMEI")))
			return "该串码已被锁定";
		return null;
	}

	List<JSONObject> company(int companyId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < goods.size(); i++)
			if (goods.getJSONObject(i).getIntValue("CompanyID") == companyId)
				list.add(goods.getJSONObject(i));
		return list;
	}

	JSONObject productOf(int companyId, String imei) {
		for (JSONObject g : company(companyId))
			if (serial(g, imei) != null)
				return g;
		return null;
	}

	static JSONObject serial(JSONObject product, String imei) {
		for (Object o : product.getJSONArray("IMEIs"))
			if (((JSONObject) o).getString("IMEI").equals(imei))
				return (JSONObject) o;
		return null;
	}

	/** The product as the app reads it: ID, Name, Price, Picture, Description. */
	static JSONObject view(JSONObject product) {
		JSONObject v = new JSONObject(true);
		for (String key : new String[] { "ID", "Name", "Price", "Picture", "Description" })
			v.put(key, product.get(key));
		return v;
	}

	/** Sells a serial the user locked: it leaves the stock and its lock is released. */
	void sell(Integer user, String imei) throws StubServer.Failure {
		synchronized (goods) {
			if (!user.equals(locks.get(imei)))
				throw new StubServer.Failure("串码 " + imei + " 未锁定，请重新选择终端");
			for (int i = 0; i < goods.size(); i++) {
				JSONObject s = serial(goods.getJSONObject(i), imei);
				if (s != null) {
					s.put("Status", 2);
					s.put("UserID", user);
				}
			}
			locks.remove(imei);
		}
	}

	/** A 120x160 PNG of one colour, the product's placeholder picture. */
	static byte[] png(Color color) throws Exception {
		BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
