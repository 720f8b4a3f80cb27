package com.dorratra.introscope.agent;

/** Thrown when the delegate agent could not be created and never will be. */
public class AgentNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Without a message, getMessage returns null.
	 */
	public AgentNotAvailableException() {
		super();
	}

	public AgentNotAvailableException(String message) {
		super(message);
	}
}
