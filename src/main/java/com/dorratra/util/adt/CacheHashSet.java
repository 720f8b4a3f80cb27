package com.dorratra.util.adt;

import java.util.HashSet;

/** HashSet that accepts no new element once it holds its maximum number of elements. */
public class CacheHashSet extends HashSet {
	private static final long serialVersionUID = 1L;
	private final int fMaxSize;

	public CacheHashSet(int initialCapacity, int maxSize) {
		super(initialCapacity);
		fMaxSize = maxSize;
	}

	@Override
	public boolean add(Object o) {
		// The size is checked before adding, so at the cap even an element already present returns
		// false.
		if (size() >= fMaxSize) return false;
		return super.add(o);
	}
}
