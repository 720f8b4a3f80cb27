package com.dorratra.introscope.agent.extension;

/** A dynamic class was registered under a name that is already taken. */
public class DuplicateDynamicClassException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; the earlier registration stays in place.
	 */
	public DuplicateDynamicClassException(String message) {
		super(message);
	}
}
