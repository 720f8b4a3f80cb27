/*
 * Checked exception of the messaging layer with message and cause constructors; IsengardServer
 * wraps its setup and registration failures in it.
 */
package com.dorratra.isengard;

/** IsengardException. */
public class IsengardException extends Exception {
	private static final long serialVersionUID = 1L;

	public IsengardException() {}

	public IsengardException(String message) { super(message); }

	public IsengardException(String message, Throwable cause) { super(message, cause); }
}
