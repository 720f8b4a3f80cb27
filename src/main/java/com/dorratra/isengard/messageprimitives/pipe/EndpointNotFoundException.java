/*
 * Checked exception that carries only a message text and no cause.
 */
package com.dorratra.isengard.messageprimitives.pipe;

/** EndpointNotFoundException. */
public class EndpointNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public EndpointNotFoundException(String message) { super(message); }
}
