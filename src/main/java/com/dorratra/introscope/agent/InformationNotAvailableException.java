package com.dorratra.introscope.agent;

/** Thrown when a piece of runtime information (such as CPU time) cannot be obtained. */
public class InformationNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message; getMessage returns null.
	 */
	public InformationNotAvailableException() {
		super();
	}
}
