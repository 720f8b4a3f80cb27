/*
 * Checked exception that carries only a message text, nothing else.
 */
package com.dorratra.isengard.util.tree;

/** InvalidPathException. */
public class InvalidPathException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPathException(String message) { super(message); }
}
