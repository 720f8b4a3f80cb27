/*
 * Exception whose Java message is the localizable message's toString text, optionally prefixed by
 * a plain message and a colon.
 */
package com.dorratra.util.text;

/**
 * An exception whose text is a localizable message.
 */
public abstract class ALocalizableException extends Exception {

	private static final long serialVersionUID = 1L;

	public ALocalizableException(ILocalizableMessage message) {
		// String.valueOf turns a null message into the text "null" instead of failing.
		super(String.valueOf(message));
	}

	public ALocalizableException(String message, ILocalizableMessage localizableMessage) {
		super(message + ": " + localizableMessage);
	}
}
