package com.zalvafen.isalehall.common;

import java.util.Map;

public class QueryParams {
	/**
	 * Splits "name?k1=v1&k2=v2": the pairs go into params (values as they are, not URL-decoded;
	 * parts without '=' are skipped) and the name is returned. Without '?' a text holding '=' is
	 * all query (the name is ""), any other text all name.
	 */
	public static String extractFromString(String text, Map<String, String> params) {
		int q = text.indexOf('?');
		boolean allQuery = q < 0 && text.indexOf('=') >= 0;
		String name = q >= 0 ? text.substring(0, q) : (allQuery ? "" : text);
		String query = q >= 0 ? text.substring(q + 1) : (allQuery ? text : "");
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return name;
	}
}
