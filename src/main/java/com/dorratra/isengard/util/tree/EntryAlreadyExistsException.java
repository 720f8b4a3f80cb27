/*
 * Checked exception with only a message; Registry throws it for a taken name.
 */
package com.dorratra.isengard.util.tree;

/** EntryAlreadyExistsException. */
public class EntryAlreadyExistsException extends Exception {
	private static final long serialVersionUID = 1L;

	public EntryAlreadyExistsException(String message) { super(message); }
}
