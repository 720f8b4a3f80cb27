/*
 * Immutable, serializable pair of a mailbox address and an interface name. MessageServiceFactory
 * receives it from registry look-ups, may cache it, and binds service proxies to its address.
 */
package com.dorratra.isengard.messageprimitives.service;

import com.dorratra.isengard.postoffice.Address;

import java.io.Serializable;

/** Where a message service lives and which interface it offers. */
public class MessageServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Address fAddress;
	private final String fInterfaceName;

	public MessageServiceInfo(Address address, String interfaceName) {
		fAddress = address;
		fInterfaceName = interfaceName;
	}

	public Address getAddress() {
		return fAddress;
	}

	public String getInterfaceName() {
		return fInterfaceName;
	}

	public boolean equals(Object o) {
		if (!(o instanceof MessageServiceInfo)) return false;
		MessageServiceInfo other = (MessageServiceInfo) o;
		// Both fields are dereferenced, so an info built with a null address or name throws
		// NullPointerException here; equal infos also give equal XOR hash codes.
		return fAddress.equals(other.fAddress) && fInterfaceName.equals(other.fInterfaceName);
	}

	public int hashCode() {
		return fAddress.hashCode() ^ fInterfaceName.hashCode();
	}

	public String toString() {
		return fInterfaceName + "@" + fAddress;
	}
}
