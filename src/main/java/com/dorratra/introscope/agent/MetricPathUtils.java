package com.dorratra.introscope.agent;

/**
 * Checks and repairs metric path segments: a path is '|'-separated non-empty segments and may not
 * hold ':' (which separates the path from the metric name).
 */
public class MetricPathUtils {
	private static final char kSegmentSeparator = '|';
	private static final char kMetricSeparator = ':';
	private static final char kReplacement = '_';

	public static boolean isValidMetricPath(String path) {
		// A null, empty or whitespace-only path is never valid.
		if (path == null || path.trim().length() == 0) {
			return false;
		}
		// A separator at either end or two in a row would mean an empty segment.
		if (path.charAt(0) == kSegmentSeparator || path.charAt(path.length() - 1) == kSegmentSeparator
				|| path.indexOf("||") >= 0) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == kMetricSeparator || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}

	/** Replaces ':' and control characters by '_' and drops empty segments; null stays null. */
	public static String convertToValidMetricPath(String path) {
		if (path == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(path.length());
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == kMetricSeparator || Character.isISOControl(c)) {
				sb.append(kReplacement);
			} else if (c == kSegmentSeparator && (sb.length() == 0 || sb.charAt(sb.length() - 1) == kSegmentSeparator)) {
				continue;
			} else {
				sb.append(c);
			}
		}
		// At most one trailing '|' can be left, since doubled separators were skipped.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == kSegmentSeparator) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
}
