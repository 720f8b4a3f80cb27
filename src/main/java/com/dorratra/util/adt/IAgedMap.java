package com.dorratra.util.adt;

/** Map whose entries expire after a time to live. */
public interface IAgedMap {
	public Object addAged(Object key, Object value);
	public Object getAged(Object key);
	public Object addAgedIfAbsent(Object key, Object value);
}
