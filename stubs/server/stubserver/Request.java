// Part of the backend stand-in (see StubServer): one request with its params (query string, form or
// multipart) and session.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Request {
	public final StubServer server;
	public final HttpExchange exchange;
	public final String path;
	public final Map<String, String> params = new HashMap<String, String>();
	/** Multipart file parts by field name. */
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	public final Map<String, String> uploadNames = new HashMap<String, String>();
	/** The envelope's message when the endpoint succeeds. */
	public String message = "成功";

	Request(StubServer server, HttpExchange exchange) throws IOException {
		this.server = server;
		this.exchange = exchange;
		this.path = exchange.getRequestURI().getPath();
		parseForm(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type != null && type.startsWith("multipart/form-data"))
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (body.length > 0)
			parseForm(new String(body, "UTF-8"));
	}

	public String get(String name) {
		return params.get(name);
	}

	public int getInt(String name, int fallback) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (Exception ex) {
			return fallback;
		}
	}

	public String require(String name) throws StubServer.Failure {
		String value = params.get(name);
		if (value == null || value.length() == 0)
			throw new StubServer.Failure("缺少参数 " + name);
		return value;
	}

	/** The session id sent in the PHPSESSID cookie, or null. */
	public String sessionId() {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String c : cookies.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("PHPSESSID"))
					return kv[1];
			}
		return null;
	}

	/** The logged-in user of this request's session, or null. */
	public Integer userId() {
		String sid = sessionId();
		return sid == null ? null : server.sessions.get(sid);
	}

	public void send(int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void sendHtml(String html) throws IOException {
		send(200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
	}

	private void parseForm(String text) throws IOException {
		if (text == null)
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private void parseMultipart(byte[] body, String boundary) throws IOException {
		String text = new String(body, "ISO-8859-1");
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			byte[] data = content.getBytes("ISO-8859-1");
			if (file.find()) {
				uploads.put(name.group(1), data);
				uploadNames.put(name.group(1), file.group(1));
			} else {
				params.put(name.group(1), new String(data, "UTF-8"));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
