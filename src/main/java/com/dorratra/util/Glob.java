package com.dorratra.util;

/**
 * A wildcard pattern matched against a whole string: '*' matches any run of characters (also
 * none), '?' exactly one character, every other character itself (case sensitive). A null
 * pattern matches nothing.
 */
public class Glob {

	private final String fPattern;

	public Glob(String pattern) {
		fPattern = pattern;
	}

	public String getPattern() {
		return fPattern;
	}

	public boolean matches(String value) {
		// A null value matches nothing either, not even the pattern "*".
		if (fPattern == null || value == null) {
			return false;
		}
		int p = 0;
		int v = 0;
		// Position of the last '*' seen, and the value position it was tried at.
		int star = -1;
		int starValue = 0;
		while (v < value.length()) {
			if (p < fPattern.length() && (fPattern.charAt(p) == '?' || fPattern.charAt(p) == value.charAt(v))) {
				p++;
				v++;
			} else if (p < fPattern.length() && fPattern.charAt(p) == '*') {
				star = p++;
				starValue = v;
			} else if (star >= 0) {
				// Let the last '*' swallow one more character and retry.
				p = star + 1;
				v = ++starValue;
			} else {
				return false;
			}
		}
		// Trailing stars match the empty rest, so "ab*" matches "ab".
		while (p < fPattern.length() && fPattern.charAt(p) == '*') {
			p++;
		}
		return p == fPattern.length();
	}

	public String toString() {
		return fPattern;
	}
}
