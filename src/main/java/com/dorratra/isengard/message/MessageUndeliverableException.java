package com.dorratra.isengard.message;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/** A message could not be delivered: closed mailbox, lost connection or unknown post office. */
public class MessageUndeliverableException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	/**
	 * It is a ConnectionException, and CallbackConnector takes it to mean the target is lost.
	 */
	public MessageUndeliverableException(String message) { super(message); }

	public MessageUndeliverableException(String message, Throwable cause) { super(message, cause); }
}
