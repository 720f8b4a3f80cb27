/*
 * Immutable, serializable value naming one mailbox: a PostOffice specifier plus a mailbox number,
 * used as source and destination of routed messages.
 */
package com.dorratra.isengard.postoffice;

import java.io.Serializable;

/** A mailbox within a PostOffice. */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	private final PostOfficeSpecifier fPostOffice;
	private final int fMailboxNumber;

	public Address(PostOfficeSpecifier postOffice, int mailboxNumber) {
		fPostOffice = postOffice;
		fMailboxNumber = mailboxNumber;
	}

	public PostOfficeSpecifier getPostOffice() {
		return fPostOffice;
	}

	public int getMailboxNumber() {
		return fMailboxNumber;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Address)) return false;
		Address other = (Address) o;
		// Compares the int first; the specifier must not be null, or this throws.
		return fMailboxNumber == other.fMailboxNumber && fPostOffice.equals(other.fPostOffice);
	}

	public int hashCode() {
		// Equal addresses hash equally; mailboxes 0 and 1 of the same PostOffice get hashes that
		// differ by one.
		return fPostOffice.hashCode() * 31 + fMailboxNumber;
	}

	public String toString() {
		return fPostOffice + "#" + fMailboxNumber;
	}
}
