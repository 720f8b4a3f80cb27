package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;

/** The answer to a MethodCallMessage: the returned value or the thrown exception. */
public class MethodReturnMessage extends AMessage {
	private static final long serialVersionUID = 1L;

	private final Object fResult;
	private final Throwable fException;

	/**
	 * Both values travel by serialization, so a non-serializable result or exception cannot be
	 * sent.
	 */
	public MethodReturnMessage(Object result, Throwable exception) {
		fResult = result;
		fException = exception;
	}

	public Object getResult() {
		return fResult;
	}

	public Throwable getException() {
		return fException;
	}

	/**
	 * Delivered on the receiving thread: the caller waiting for it may itself be running in the
	 * only mail man of its PostOffice.
	 */
	public boolean getHubShouldDirectDeliver() {
		return true;
	}
}
