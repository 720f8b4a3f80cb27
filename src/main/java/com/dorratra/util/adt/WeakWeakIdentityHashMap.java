package com.dorratra.util.adt;

import java.lang.ref.WeakReference;

/** Map with weak keys compared by identity and weakly held values. Not synchronized. */
public class WeakWeakIdentityHashMap {
	private final WeakIdentityHashMap fMap;

	public WeakWeakIdentityHashMap(int initialCapacity) {
		fMap = new WeakIdentityHashMap(initialCapacity);
	}

	/** Returns the previous value of key, or null when there was none or it was collected. */
	public Object put(Object key, Object value) {
		// Values are wrapped so this map does not keep them alive.
		WeakReference old = (WeakReference) fMap.put(key, new WeakReference(value));
		return old == null ? null : old.get();
	}

	public Object get(Object key) {
		WeakReference ref = (WeakReference) fMap.get(key);
		// A collected value reads as null, the same as a missing key; the entry itself is left in
		// place.
		return ref == null ? null : ref.get();
	}

	public int size() {
		// May count entries whose value was collected, since get never removes them.
		return fMap.size();
	}

	public void clear() {
		fMap.clear();
	}
}
