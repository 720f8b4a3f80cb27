package com.dorratra.util.adt;

import java.io.Serializable;

/** A pooled key together with its canonical value. */
public class KeyValueWrapper {
	private final Serializable fKey;
	private final Object fValue;

	/**
	 * Both fields are final, so a pooled wrapper never changes.
	 */
	public KeyValueWrapper(Serializable key, Object value) {
		fKey = key;
		fValue = value;
	}

	public Serializable getKey() {
		return fKey;
	}

	public Object getValue() {
		return fValue;
	}
}
