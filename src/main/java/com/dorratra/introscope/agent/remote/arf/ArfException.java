/*
 * Exception for Arf parsing and connection errors, built with no message, a message, or a message
 * and cause.
 */
package com.dorratra.introscope.agent.remote.arf;

import com.dorratra.util.exception.AChainingException;

public class ArfException extends AChainingException {
	private static final long serialVersionUID = 2177971717756813484L;
	
	public ArfException() {
	}
	public ArfException(String message) {
		super(message);
	}
	public ArfException(String message, Exception ex) {
		super(message, ex);
	}
}
