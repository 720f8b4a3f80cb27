package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/** HashMap whose values are held weakly: a value no one else holds may vanish from the map. */
public class WeakElementArrayHashMap extends HashMap {
	private static final long serialVersionUID = 1L;

	public WeakElementArrayHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	@Override
	public Object get(Object key) {
		// The cast holds because put stores every value wrapped in a WeakReference.
		WeakReference ref = (WeakReference) super.get(key);
		if (ref == null) return null;
		Object value = ref.get();
		// A cleared reference means the value was collected; the stale entry is dropped so the key
		// reads as absent.
		if (value == null) super.remove(key);
		return value;
	}

	@Override
	public Object put(Object key, Object value) {
		WeakReference old = (WeakReference) super.put(key, new WeakReference(value));
		// The previous value is returned only while it is still reachable; a collected one reads
		// as null.
		return old == null ? null : old.get();
	}
}
