package com.dorratra.introscope.agent.environment;

/** An app-server callback failed and will not succeed if asked again. */
public class CallbackFailedPermanentlyException extends Exception {
	private static final long serialVersionUID = 1L;

	public CallbackFailedPermanentlyException() {
		super();
	}

	/**
	 * message explains the failure; callers should not ask the callback again.
	 */
	public CallbackFailedPermanentlyException(String message) {
		super(message);
	}
}
