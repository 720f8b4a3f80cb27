package com.dorratra.util.adt;

import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/** Set whose elements are held weakly: a collected element leaves the set. Not synchronized. */
public class WeakHashSet {
	private final WeakHashMap fMap;

	public WeakHashSet() {
		fMap = new WeakHashMap();
	}

	public WeakHashSet(WeakHashSet other) {
		// Copies the live elements; later changes to either set leave the other unchanged.
		fMap = new WeakHashMap(other.fMap);
	}

	public void add(Object o) {
		// The value is only a placeholder; membership is the key, which WeakHashMap holds weakly.
		fMap.put(o, Boolean.TRUE);
	}

	public boolean remove(Object o) {
		return fMap.remove(o) != null;
	}

	public int size() {
		return fMap.size();
	}

	/** Iterates the live elements. */
	public Iterator iterator() {
		return fMap.keySet().iterator();
	}

	public Set keySet() {
		return fMap.keySet();
	}
}
