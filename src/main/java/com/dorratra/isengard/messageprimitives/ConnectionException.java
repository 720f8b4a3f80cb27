/*
 * A checked exception with an optional message and cause; MessageServiceRegistry's registry calls
 * declare it, and MessageUndeliverableException extends it.
 */
package com.dorratra.isengard.messageprimitives;

/** ConnectionException. */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException() {}

	public ConnectionException(String message) { super(message); }

	public ConnectionException(String message, Throwable cause) { super(message, cause); }
}
