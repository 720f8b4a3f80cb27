package com.dorratra.isengard.postoffice;

/** A message reached a PostOffice it is not addressed to. */
public class InvalidPostOfficeException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidPostOfficeException(Address destination, PostOfficeSpecifier postOffice) {
		// The message names both the intended destination and the PostOffice that received it.
		super("Message for " + destination + " delivered to " + postOffice);
	}
}
