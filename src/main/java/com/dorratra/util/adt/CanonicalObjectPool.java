package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Pool of canonical strings: equal strings come back as one instance. Entries are held weakly, so
 * a string no one uses any more leaves the pool.
 */
public class CanonicalObjectPool {
	private static final WeakHashMap kStrings = new WeakHashMap();

	private CanonicalObjectPool() {
	}

	public static String getCanonicalString(String s) {
		if (s == null) return null;
		synchronized (kStrings) {
			WeakReference ref = (WeakReference) kStrings.get(s);
			String canonical = ref == null ? null : (String) ref.get();
			if (canonical == null) {
				canonical = s;
				// The value is a WeakReference and not s itself. A strong value would keep its own
				// key reachable, and the entry would never leave the WeakHashMap.
				kStrings.put(s, new WeakReference(s));
			}
			return canonical;
		}
	}
}
