package com.dorratra.util.exception;

/**
 * Base of exceptions that carry the exception that caused them.
 */
public abstract class AChainingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AChainingException() {
		super();
	}

	public AChainingException(String message) {
		super(message);
	}

	/**
	 * The cause is kept by RuntimeException and shows in getCause and in stack traces.
	 */
	public AChainingException(String message, Exception cause) {
		super(message, cause);
	}
}
