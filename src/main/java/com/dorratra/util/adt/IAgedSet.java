package com.dorratra.util.adt;

/** Set whose elements expire after a time to live. */
public interface IAgedSet {
	public boolean addAged(Object value);
	public boolean containsAged(Object value);
}
