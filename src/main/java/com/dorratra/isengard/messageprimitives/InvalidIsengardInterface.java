/*
 * A checked exception for a class that is not an interface, or for a handler that does not
 * implement one.
 */
package com.dorratra.isengard.messageprimitives;

/** InvalidIsengardInterface. */
public class InvalidIsengardInterface extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidIsengardInterface(String message) { super(message); }
}
