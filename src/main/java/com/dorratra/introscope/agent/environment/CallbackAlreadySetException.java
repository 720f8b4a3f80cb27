package com.dorratra.introscope.agent.environment;

/** Thrown when an app-server environment callback is set a second time. */
public class CallbackAlreadySetException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message; the type alone tells the caller.
	 */
	public CallbackAlreadySetException() {
		super();
	}
}
