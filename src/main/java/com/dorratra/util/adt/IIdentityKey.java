package com.dorratra.util.adt;

/** Map key compared by the identity of the object it holds. */
public interface IIdentityKey<T> {
	/**
	 * SimpleIdentityKey compares the object returned here using ==.
	 */
	public T get();
}
