package com.dorratra.wilyassert;

/**
 * Thrown when an assertion fails while strict assertion checking is enabled.
 */
public class AssertionFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AssertionFailureException() {
		super();
	}

	/**
	 * Thrown by Assertion only when com.dorratra.wilyassert.enabled was true at class load.
	 */
	public AssertionFailureException(String message) {
		super(message);
	}
}
