package com.dorratra.util.properties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes given as <code>key=value&amp;key=value</code> (tracer parameters, plugin attributes). */
public class AttributeListing {

	private final Map fAttributes = new LinkedHashMap();

	public AttributeListing() {
	}

	/** Adds the pairs of the text; a pair without '=' gets the empty value. */
	public void load(String text) {
		if (text == null) {
			return;
		}
		int start = 0;
		// The <= gives text that is empty or ends in '&' one last empty pair, which is skipped.
		// For example "a=1&b" gives a="1" and b="".
		while (start <= text.length()) {
			int end = text.indexOf('&', start);
			if (end < 0) {
				end = text.length();
			}
			String pair = text.substring(start, end);
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					fAttributes.put(pair.trim(), "");
				} else {
					// Only the key is trimmed. A repeated key overwrites the earlier value but
					// keeps its first position.
					fAttributes.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
				}
			}
			start = end + 1;
		}
	}

	public String get(String key) {
		return (String) fAttributes.get(key);
	}

	public void put(String key, String value) {
		fAttributes.put(key, value);
	}

	/** A new, independent map of the attributes. */
	public Map newMap() {
		// The copy is a HashMap, so it does not keep the order in which keys were added.
		return new HashMap(fAttributes);
	}
}
