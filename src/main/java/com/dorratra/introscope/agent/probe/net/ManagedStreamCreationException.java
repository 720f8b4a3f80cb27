package com.dorratra.introscope.agent.probe.net;

/** A managed socket stream could not be created; the plain stream is used instead. */
public class ManagedStreamCreationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; only its type signals the failure.
	 */
	public ManagedStreamCreationException() {
		super();
	}
}
