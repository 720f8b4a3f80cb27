package com.dorratra.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * String helpers.
 */
public final class StringUtils {

	/**
	 * Characters with a meaning in the server's trace query syntax.
	 */
	private static final String kQuerySpecialChars = "+!(){}[]^\"~*?:\\/";

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return (value == null) || (value.length() == 0);
	}

	/**
	 * The trimmed text of a value; null if the value is null or blank.
	 */
	public static String trim(Object value) {
		if (value == null) {
			return null;
		}
		final String trimmed = value.toString().trim();
		// Blank text becomes null, so callers test a single case.
		return (trimmed.length() == 0) ? null : trimmed;
	}

	public static boolean containsTrailingSpaces(String value) {
		// Any character up to ' ' counts, including tabs and other control characters, as with
		// String.trim.
		return (value != null) && (value.length() > 0) && (value.charAt(value.length() - 1) <= ' ');
	}

	public static String removeTrailingSpaces(String value) {
		// Unlike containsTrailingSpaces, this does not accept null.
		int end = value.length();
		while (end > 0 && value.charAt(end - 1) <= ' ') {
			end--;
		}
		return value.substring(0, end);
	}

	/**
	 * Splits a list at each occurrence of the separator; empty entries are kept. A null list gives
	 * an empty array.
	 */
	public static String[] parseList(String list, String separator) {
		final List<String> result = new ArrayList<String>();
		if (list != null) {
			int start = 0;
			// Empty entries are kept: "a,,b" gives "a", "" and "b", and a trailing separator adds
			// an empty last entry.
			for (int at = list.indexOf(separator); at >= 0; at = list.indexOf(separator, start)) {
				result.add(list.substring(start, at));
				start = at + separator.length();
			}
			// The text after the last separator is always added, so a non-null list gives at least
			// one entry; "" gives one empty entry.
			result.add(list.substring(start));
		}
		return result.toArray(new String[result.size()]);
	}

	public static String[] parseAndTrimList(String list, String separator) {
		return parseAndTrimList(list, separator, false);
	}

	/**
	 * Splits a list at each occurrence of the separator and trims the entries.
	 * 
	 * @param removeEmpty if true, entries that are empty after trimming are left out
	 */
	public static String[] parseAndTrimList(String list, String separator, boolean removeEmpty) {
		final String[] entries = parseList(list, separator);
		final List<String> result = new ArrayList<String>(entries.length);
		for (int i = 0; i < entries.length; i++) {
			final String entry = entries[i].trim();
			if (!removeEmpty || entry.length() > 0) {
				result.add(entry);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * The trimmed, non-empty entries of a list.
	 */
	public static Set parseAndTrimListToSet(String list, String separator) {
		// A set merges duplicate entries and does not keep their order.
		final Set<String> result = new HashSet<String>();
		final String[] entries = parseAndTrimList(list, separator, true);
		for (int i = 0; i < entries.length; i++) {
			result.add(entries[i]);
		}
		return result;
	}

	/**
	 * Replaces every occurrence of a text; a null replacement counts as empty.
	 */
	public static String replace(String value, String find, String replacement) {
		// An empty find returns the value unchanged; otherwise indexOf would match at every
		// position.
		if (value == null || find == null || find.length() == 0) {
			return value;
		}
		final StringBuilder result = new StringBuilder(value.length());
		int start = 0;
		for (int at = value.indexOf(find); at >= 0; at = value.indexOf(find, start)) {
			result.append(value, start, at);
			if (replacement != null) {
				result.append(replacement);
			}
			// The search resumes after each match, so the replaced text is not searched again:
			// "aaa" with "aa" replaced by "b" gives "ba".
			start = at + find.length();
		}
		return result.append(value, start, value.length()).toString();
	}

	public static String replaceCharAndTrim(String value, char find, char replacement) {
		// Unlike the other helpers, a null value is not accepted here.
		return value.replace(find, replacement).trim();
	}

	public static String replaceIllegalChars(String value, char[] illegalChars, char replacement) {
		if (value == null) {
			return null;
		}
		String result = value;
		for (int i = 0; i < illegalChars.length; i++) {
			result = result.replace(illegalChars[i], replacement);
		}
		return result;
	}

	public static String replaceNonAlphaNumericCharacters(String value, char replacement) {
		if (value == null) {
			return null;
		}
		final char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// isLetterOrDigit accepts letters and digits of any script, not only ASCII.
			if (!Character.isLetterOrDigit(chars[i])) {
				chars[i] = replacement;
			}
		}
		return new String(chars);
	}

	/**
	 * Removes the characters that have a meaning in the trace query syntax.
	 */
	public static String stripQuerySpecialChars(String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			// Special characters are dropped, not escaped, so "a:b" becomes "ab".
			if (kQuerySpecialChars.indexOf(c) < 0) {
				result.append(c);
			}
		}
		return result.toString();
	}
}
