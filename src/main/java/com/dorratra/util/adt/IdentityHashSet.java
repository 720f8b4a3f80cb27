package com.dorratra.util.adt;

import java.util.IdentityHashMap;

/** Set that compares its elements by identity. */
public class IdentityHashSet {
	private final IdentityHashMap fMap = new IdentityHashMap();

	public IdentityHashSet() {
	}

	/** Returns false when this very object is already in the set. */
	public boolean add(Object o) {
		// Boolean.TRUE is never null, so a null from put means the object was absent.
		return fMap.put(o, Boolean.TRUE) == null;
	}

	public boolean remove(Object o) {
		return fMap.remove(o) != null;
	}
}
