package com.dorratra.util.adt;

import java.util.AbstractMap;

/** Plain key/value pair, equal to any map entry with equal key and value. */
public class SimpleEntry extends AbstractMap.SimpleEntry {
	private static final long serialVersionUID = 1L;

	/**
	 * AbstractMap.SimpleEntry allows a null key and a null value.
	 */
	public SimpleEntry(Object key, Object value) {
		super(key, value);
	}
}
