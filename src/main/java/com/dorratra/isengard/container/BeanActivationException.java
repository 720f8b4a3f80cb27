/*
 * A checked exception that carries a message and, optionally, the cause of a failed bean
 * activation.
 */
package com.dorratra.isengard.container;

/** BeanActivationException. */
public class BeanActivationException extends Exception {
	private static final long serialVersionUID = 1L;

	public BeanActivationException(String message) { super(message); }

	public BeanActivationException(String message, Throwable cause) { super(message, cause); }
}
