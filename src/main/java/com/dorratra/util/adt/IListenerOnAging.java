package com.dorratra.util.adt;

/** Told about each entry an aging map drops. */
public interface IListenerOnAging {
	public void onAging(Object key, Object value, long date, long agingTime);
}
