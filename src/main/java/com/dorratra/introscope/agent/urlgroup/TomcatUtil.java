package com.dorratra.introscope.agent.urlgroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/** Query string parsing the way servlet containers do it. */
public class TomcatUtil {

	/**
	 * Adds the "name=value" pairs of a query string ('&'-separated, URL-encoded in the given
	 * encoding, ISO-8859-1 when null) to the map as name to String[] of all its values in order. A
	 * name without '=' gets an empty value; empty names are skipped.
	 */
	public static void parseParameters(Map map, String query, String encoding) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		String enc = encoding == null ? "ISO-8859-1" : encoding;
		// split drops trailing empty strings; inner empty pairs such as "a=1&&b=2" are skipped
		// below.
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].length() == 0) {
				continue;
			}
			int eq = pairs[i].indexOf('=');
			// Name and value are decoded separately, so an encoded '=' or '&' stays data.
			// URLDecoder turns '+' into a space.
			String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), enc);
			String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), enc);
			if (name.length() == 0) {
				continue;
			}
			// Map values must be String[]. A repeated name grows its array by one: "a=1&a=2" gives
			// a to {"1", "2"}.
			String[] old = (String[]) map.get(name);
			String[] values;
			if (old == null) {
				values = new String[] { value };
			} else {
				values = new String[old.length + 1];
				System.arraycopy(old, 0, values, 0, old.length);
				values[old.length] = value;
			}
			map.put(name, values);
		}
	}
}
