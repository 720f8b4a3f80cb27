package com.dorratra.util.adt;

/** Chooses objects of a collection. */
public interface IObjectFilter {
	/**
	 * CanonicalObjectPoolWithKey.toArray calls this with each pooled value and keeps the matches.
	 */
	public boolean matches(Object o);
}
