package com.dorratra.introscope.api.instrument.Exception;

/** Attaching the agent to a running JVM failed. */
public class AgentAttachException extends Exception {
	private static final long serialVersionUID = 1L;

	public AgentAttachException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure of the attach as the cause.
	 */
	public AgentAttachException(String message, Exception cause) {
		super(message, cause);
	}
}
