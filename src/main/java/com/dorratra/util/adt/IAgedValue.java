package com.dorratra.util.adt;

/** A value held by an aging map. */
public interface IAgedValue<T> {
	public T get();
}
