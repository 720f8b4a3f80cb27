package com.dorratra.util.adt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Pool of canonical objects by key: the first object stored under a key is the one every later
 * lookup gets. Not synchronized; callers lock shared pools. Null values are never pooled.
 */
public class CanonicalObjectPoolWithKey {
	/**
	 * Maps each key to the wrapper made when that key was first pooled. This class never removes
	 * entries.
	 */
	private final HashMap fMap = new HashMap();

	public CanonicalObjectPoolWithKey() {
	}

	/** Returns the pooled key and object, or null when nothing is pooled under key. */
	public KeyValueWrapper getCanonicalObjectWrapper(Serializable key) {
		return (KeyValueWrapper) fMap.get(key);
	}

	/** Returns the pooled key and object, pooling value under key first when nothing is there. */
	public KeyValueWrapper getCanonicalObjectWrapper(Serializable key, Object value) {
		KeyValueWrapper result = (KeyValueWrapper) fMap.get(key);
		// With a null value nothing is pooled and null is returned, so a later call can still pool
		// a value under the key.
		if (result == null && value != null) {
			result = new KeyValueWrapper(key, value);
			// The wrapper keeps the first caller's key, so later callers with an equal key get
			// that key instance back.
			fMap.put(key, result);
		}
		return result;
	}

	public Object getCanonicalObject(Serializable key) {
		KeyValueWrapper result = (KeyValueWrapper) fMap.get(key);
		return result == null ? null : result.getValue();
	}

	/** Pools value under key unless an object is already pooled there. */
	public void getCanonicalObject(Serializable key, Object value) {
		getCanonicalObjectWrapper(key, value);
	}

	public int size() {
		return fMap.size();
	}

	/** The pooled objects, in an array of the type of a (see Collection.toArray). */
	public Object[] toArray(Object[] a) {
		return toArray(null, a);
	}

	/** The pooled objects the filter matches; a null filter matches all. */
	public Object[] toArray(IObjectFilter filter, Object[] a) {
		ArrayList result = new ArrayList(fMap.size());
		// The result follows HashMap iteration order, which is not defined.
		for (Iterator i = fMap.values().iterator(); i.hasNext();) {
			Object value = ((KeyValueWrapper) i.next()).getValue();
			if (filter == null || filter.matches(value)) result.add(value);
		}
		return result.toArray(a);
	}
}
