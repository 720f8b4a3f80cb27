package com.dorratra.util.adt;

/** Gives one shared instance for equal strings. */
public class StringPool {
	private StringPool() {
	}

	public static String getPooled(String s) {
		// Null comes back as null.
		return CanonicalObjectPool.getCanonicalString(s);
	}
}
