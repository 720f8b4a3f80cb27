package com.dorratra.wilyassert;

/**
 * Thrown by code paths that are deliberately not implemented.
 */
public class UnimplementedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Assertion.unimplemented does not throw this. It reports through the usual assertion failure
	 * path.
	 */
	public UnimplementedException(String message) {
		super(message);
	}
}
