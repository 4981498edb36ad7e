// Stand-in for the app's backend server (which can't be had): a small HTTP server on this machine that
// serves every address the app calls from the seed data in stubs/data, doing the real work in memory.
// Start it alone with the README's command, or in-process with StubServer.start(0) (a free port).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

	/** An API endpoint: its return value becomes the envelope's data. */
	public interface Api {
		Object handle(Request request) throws Exception;
	}

	/** A page or file: full control of the answer. */
	public interface Page {
		void handle(Request request) throws Exception;
	}

	/** Thrown by an endpoint to answer status 0 with this message. */
	public static class Failure extends Exception {
		public Failure(String message) {
			super(message);
		}
	}

	public static final String API = "/index.php/api/app/";

	final HttpServer http;
	final Map<String, Api> apis = new ConcurrentHashMap<String, Api>();
	final Map<String, Page> pages = new LinkedHashMap<String, Page>();
	/** Session id (cookie PHPSESSID) to user id. */
	final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	/** Files stored by path (uploads and files made by the endpoints). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final Map<String, String> fileTypes = new ConcurrentHashMap<String, String>();

	public Accounts accounts;
	public Orders orders;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = start(port);
		System.out.println("Stand-in server on " + server.address());
	}

	public static StubServer start(int port) throws Exception {
		StubServer server = new StubServer(port);
		server.http.start();
		return server;
	}

	StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				dispatch(exchange);
			}
		});
		reset();
	}

	/** Loads the seed data again, dropping every change and session. */
	public synchronized void reset() throws Exception {
		apis.clear();
		pages.clear();
		sessions.clear();
		files.clear();
		fileTypes.clear();
		accounts = new Accounts(this);
		orders = new Orders(this);
		Home.register(this);
		Devices.register(this);
		Forms.register(this);
		Products.register(this);
		FormPages.register(this);
		WebPages.register(this);
		CommandPages.register(this);
		OtherVersion.register(this);
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void api(String name, Api api) {
		apis.put(name, api);
	}

	/** A page answering every path that starts with prefix. */
	public void page(String prefix, Page page) {
		synchronized (pages) {
			pages.put(prefix, page);
		}
	}

	/** One page (p counts from 1; p <= 0 is page 1) of items, as the app's DataPage reads it. */
	public static JSONObject page(java.util.List<?> items, int p, int size) {
		int pages = Math.max(1, (items.size() + size - 1) / size);
		int now = Math.max(1, p);
		JSONObject page = new JSONObject(true);
		com.alibaba.fastjson.JSONArray data = new com.alibaba.fastjson.JSONArray();
		for (int i = (now - 1) * size; i < Math.min(items.size(), now * size); i++)
			data.add(items.get(i));
		page.put("count", data.size());
		page.put("totalPages", pages);
		page.put("totalRows", items.size());
		page.put("nowPage", now);
		page.put("data", data);
		return page;
	}

	/** Reads stubs/data/name (a JSON file) from the class path. */
	public static JSONObject seed(String name) throws Exception {
		InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name);
		return JSON.parseObject(new String(Request.readAll(in), "UTF-8"));
	}

	void dispatch(HttpExchange exchange) {
		Request request = null;
		try {
			request = new Request(this, exchange);
			String path = request.path;
			if (path.startsWith(API)) {
				answerApi(request, path.substring(API.length()));
				return;
			}
			byte[] file = files.get(path);
			if (file != null) {
				request.send(200, fileTypes.containsKey(path) ? fileTypes.get(path) : "application/octet-stream", file);
				return;
			}
			Page page = null;
			int best = -1;
			synchronized (pages) {
				for (Map.Entry<String, Page> e : pages.entrySet())
					if (path.startsWith(e.getKey()) && e.getKey().length() > best) {
						page = e.getValue();
						best = e.getKey().length();
					}
			}
			if (page != null)
				page.handle(request);
			else
				request.send(404, "text/plain; charset=utf-8", ("没有这个地址：" + path).getBytes("UTF-8"));
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (request != null)
					request.send(500, "text/plain; charset=utf-8", String.valueOf(ex).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	void answerApi(Request request, String name) throws Exception {
		JSONObject envelope = new JSONObject(true);
		Api api = apis.get(name);
		if (api == null) {
			envelope.put("status", 0);
			envelope.put("message", "没有这个接口：" + name);
		} else if (!Accounts.OPEN_APIS.contains(name) && request.userId() == null) {
			envelope.put("status", -1);
			envelope.put("message", "请先登录");
		} else {
			try {
				Object data = api.handle(request);
				envelope.put("status", 1);
				envelope.put("message", request.message);
				envelope.put("data", data);
			} catch (Failure failure) {
				envelope.put("status", 0);
				envelope.put("message", failure.getMessage());
			}
		}
		request.send(200, "application/json; charset=utf-8",
				JSON.toJSONString(envelope, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
	}
}
