package com.dorratra.util.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Properties with typed getters that fall back to a default, and indexed keys of the form
 * <code>key.0</code>, <code>key.1</code>, ...
 */
public class IndexedProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	public IndexedProperties() {
	}

	/**
	 * Null keys and values are skipped, because Properties, being a Hashtable, rejects both.
	 */
	public IndexedProperties(Map values) {
		if (values != null) {
			for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (e.getKey() != null && e.getValue() != null) {
					put(e.getKey(), e.getValue());
				}
			}
		}
	}

	public static IndexedProperties newInstance(IndexedProperties source) {
		// Only the source's own entries are copied; its defaults are not carried over.
		return new IndexedProperties(source);
	}

	/** Reads a file resource from its path, any other resource from its location as a URL. */
	public void load(IResource resource) throws IOException {
		// The stream is opened before the try, so if opening fails there is nothing to close.
		// Properties.load reads it as ISO 8859-1.
		InputStream in = resource.IResource_isFileResource() ? new FileInputStream(resource.IResource_getLocation())
				: new URL(resource.IResource_getLocation()).openStream();
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	public String getTrimmedProperty(String key) {
		// getProperty also consults the defaults.
		String value = getProperty(key);
		return value == null ? null : value.trim();
	}

	public String getTrimmedProperty(String key, String defaultValue) {
		String value = getTrimmedProperty(key);
		return value == null ? defaultValue : value;
	}

	/** The value as written; passwords are stored in plain form. */
	public String getPasswordProperty(String key) {
		return getProperty(key);
	}

	public boolean getBooleanProperty(String key) {
		return getBooleanProperty(key, false);
	}

	/** Only "true" or "false" (any case, trimmed) count; anything else gives the default. */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getTrimmedProperty(key);
		// equalsIgnoreCase(null) is false, so an unset key falls through to the default. Values
		// such as "yes" or "1" also give the default, silently.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}

	public int getIntProperty(String key) {
		return getIntProperty(key, 0);
	}

	public int getIntProperty(String key, int defaultValue) {
		String value = getTrimmedProperty(key);
		if (value != null) {
			try {
				// Non-numeric and out-of-range text (e.g. "3000000000") both throw and give the
				// default without any warning.
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public long getLongProperty(String key, long defaultValue) {
		String value = getTrimmedProperty(key);
		if (value != null) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	/** Value of <code>prefix + name</code>; the prefix ends with its separator (e.g. "client.socketfactory."). */
	public String getNamedProperty(String prefix, String name) {
		return getProperty(prefix + name);
	}

	public String getIndexedProperty(String key, int index) {
		return getProperty(key + "." + index);
	}

	/** Stores the value under the first free index of the key; a null value is not stored. */
	public synchronized void addIndexedProperty(String key, String value) {
		if (value == null) {
			return;
		}
		int index = 0;
		while (containsKey(key + "." + index)) {
			index++;
		}
		setProperty(key + "." + index, value);
	}

	/**
	 * The trimmed, non-empty values of all <code>key.N</code> entries in index order (gaps
	 * skipped), or null when there are none.
	 */
	public String[] getAndCondenseAllTrimmedIndexedProperties(String key) {
		String prefix = key + ".";
		// TreeMap orders the Integer indices numerically, so key.10 comes after key.2, and a
		// negative index such as key.-1 comes first.
		TreeMap byIndex = new TreeMap();
		// Only keys held directly are scanned, so an entry that exists only in the defaults is not
		// found here.
		for (Iterator i = keySet().iterator(); i.hasNext();) {
			Object k = i.next();
			if (k instanceof String && ((String) k).startsWith(prefix)) {
				try {
					// A suffix that is not an int, such as "key.x" or "key.1.name", is skipped.
					// For example key.0=a, key.2=" b ", key.3="" gives {"a", "b"}.
					Integer index = Integer.valueOf(((String) k).substring(prefix.length()));
					String value = getTrimmedProperty((String) k);
					if (value != null && value.length() > 0) {
						byIndex.put(index, value);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		if (byIndex.isEmpty()) {
			return null;
		}
		return (String[]) byIndex.values().toArray(new String[byIndex.size()]);
	}

	/** The value split at any of the separator characters, or the default when unset. */
	public String[] safeGetSeparatedProperty(String key, String separators, String[] defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		List result = new ArrayList();
		// Empty tokens are dropped and tokens are not trimmed. With separators ",;" the value
		// "a,,b;" gives {"a", "b"}. An empty value gives an empty array, not the default.
		for (StringTokenizer t = new StringTokenizer(value, separators); t.hasMoreTokens();) {
			result.add(t.nextToken());
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	public boolean safeGetBooleanProperty(String key, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		return safeGetBooleanProperty(key, false, feedback, localizer);
	}

	/**
	 * Unlike getBooleanProperty, an unrecognised value is reported on the feedback channel. An
	 * unset key still falls back silently.
	 */
	public boolean safeGetBooleanProperty(String key, boolean defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		String value = getTrimmedProperty(key);
		if (value == null) {
			return defaultValue;
		}
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		warnInvalid(key, value, String.valueOf(defaultValue), feedback, localizer);
		return defaultValue;
	}

	public int safeGetIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		// A minimum of Integer.MIN_VALUE accepts every parsable int.
		return safeGetIntProperty(key, defaultValue, Integer.MIN_VALUE, feedback, localizer);
	}

	public int safeGetNonNegativeIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		return safeGetIntProperty(key, defaultValue, 0, feedback, localizer);
	}

	public int safeGetPositiveIntProperty(String key, int defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		return safeGetIntProperty(key, defaultValue, 1, feedback, localizer);
	}

	/** Unset gives the default silently; an unparsable value or one below the minimum warns. */
	private int safeGetIntProperty(String key, int defaultValue, int minimum, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		String value = getTrimmedProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			int result = Integer.parseInt(value);
			// A value below the minimum is replaced by the default, not clamped. The default
			// itself is not checked against the minimum.
			if (result >= minimum) {
				return result;
			}
		} catch (NumberFormatException e) {
		}
		warnInvalid(key, value, String.valueOf(defaultValue), feedback, localizer);
		return defaultValue;
	}

	private static void warnInvalid(String key, String value, String defaultValue, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		// Without a feedback channel, the fallback happens with no message.
		if (feedback != null) {
			feedback.warn("Invalid value \"" + value + "\" for property " + key + "; using default " + defaultValue);
		}
	}
}
