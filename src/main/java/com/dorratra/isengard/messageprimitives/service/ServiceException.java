/*
 * Checked failure of a service look-up, with an optional cause, as thrown by
 * MessageServiceFactory.
 */
package com.dorratra.isengard.messageprimitives.service;

/** ServiceException. */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) { super(message); }

	public ServiceException(String message, Throwable cause) { super(message, cause); }
}
