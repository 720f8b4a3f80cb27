/*
 * Has no message or cause; declared by Mailbox's reserved-number constructor.
 */
package com.dorratra.isengard.postoffice;

/** MailboxInUseException. */
public class MailboxInUseException extends Exception {
	private static final long serialVersionUID = 1L;

	public MailboxInUseException() {}
}
