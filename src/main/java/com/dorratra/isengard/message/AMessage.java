package com.dorratra.isengard.message;

import com.dorratra.isengard.postoffice.Address;

import java.io.Serializable;

/** Base of everything a PostOffice delivers; crosses links by Java serialization. */
public abstract class AMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private Address fSourceAddress;

	/** Host the message came from; set by the link that received it, "localhost" otherwise. */
	private transient Object fRemoteHost;

	public Address getSourceAddress() {
		return fSourceAddress;
	}

	public void setSourceAddress(Address source) {
		fSourceAddress = source;
	}

	public Object getRemoteHost() {
		return fRemoteHost == null ? "localhost" : fRemoteHost;
	}

	public void setRemoteHost(Object remoteHost) {
		fRemoteHost = remoteHost;
	}

	/**
	 * Whether a hub hands the message straight to its mailbox on the receiving thread instead of
	 * queueing it for the mail men.
	 */
	public boolean getHubShouldDirectDeliver() {
		return false;
	}

	public String toString(Address destination) {
		return toString() + " from " + fSourceAddress + " to " + destination;
	}

	public String toString() {
		String name = getClass().getName();
		// Short class name, e.g. "a.b.Foo" gives "Foo"; with no package, lastIndexOf gives -1 and
		// the whole name is kept.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
