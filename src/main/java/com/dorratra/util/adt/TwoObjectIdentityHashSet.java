package com.dorratra.util.adt;

import java.util.HashSet;

/** Set of (object, name) pairs; the object is compared by identity and the name by equals. */
public class TwoObjectIdentityHashSet {
	private final HashSet fSet = new HashSet();

	private static final class Pair {
		final Object fObject;
		final String fName;

		Pair(Object object, String name) {
			fObject = object;
			fName = name;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Pair)) return false;
			Pair p = (Pair) o;
			// The object is compared with == and the name with equals. A null name matches only
			// null.
			return fObject == p.fObject && (fName == null ? p.fName == null : fName.equals(p.fName));
		}

		public int hashCode() {
			// identityHashCode agrees with the == test, so pairs with equal but distinct objects
			// stay apart.
			return System.identityHashCode(fObject) * 31 + (fName == null ? 0 : fName.hashCode());
		}
	}

	public TwoObjectIdentityHashSet() {
	}

	/** Returns false when the pair is already in the set. */
	public boolean add(Object object, String name) {
		return fSet.add(new Pair(object, name));
	}

	public boolean remove(Object object, String name) {
		return fSet.remove(new Pair(object, name));
	}
}
