/*
 * Message that holds one key and has the localizer turn it into text when shown; toString gives
 * the raw key, which is what ALocalizableException puts into its message.
 */
package com.dorratra.util.text;

import java.io.Serializable;

/**
 * A message made of a single localizer key.
 */
public class SimpleLocalizableMessage implements ILocalizableMessage, Serializable {

	private static final long serialVersionUID = 1L;

	private final String fKey;

	public SimpleLocalizableMessage(String key) {
		fKey = key;
	}

	public String ILocalizableMessage_getLocalizedMessage(IStringLocalizer localizer) {
		return localizer.IStringLocalizer_getLocalizedString(fKey);
	}

	public String toString() {
		return fKey;
	}
}
