package com.dorratra.util.adt;

/**
 * Strong lookup key compared by identity; equal to any IIdentityKey holding the same object, so it
 * finds entries stored under a WeakIdentityKey.
 */
public class SimpleIdentityKey<T> implements IIdentityKey<T> {
	private T fObject;

	public SimpleIdentityKey(T object) {
		fObject = object;
	}

	public T get() {
		return fObject;
	}

	/**
	 * A new object changes the hash code, so reset a key only while it is not stored in a map.
	 */
	public void set(T object) {
		fObject = object;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof IIdentityKey)) return false;
		Object other = ((IIdentityKey) o).get();
		// A key holding null equals no other key, not even another key holding null.
		return fObject != null && fObject == other;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(fObject);
	}
}
