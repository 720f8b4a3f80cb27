package com.dorratra.introscope.agent.environment;

import java.net.InetAddress;

/** One sub network given in CIDR form, e.g. "10.0.0.0/8" or "fc00::/7". */
public class SubNetworkDescriptor {
	private final byte[] fNetwork;
	private final int fPrefixLength;

	/** Throws IllegalArgumentException when cidr is not an address/prefix-length pair. */
	public SubNetworkDescriptor(String cidr) {
		int slash = cidr.indexOf('/');
		try {
			// The address part is resolved as given, so a host name is looked up.
			fNetwork = InetAddress.getByName(slash < 0 ? cidr : cidr.substring(0, slash)).getAddress();
			// Without a prefix the whole address counts: 32 bits for IPv4, 128 for IPv6.
			fPrefixLength = slash < 0 ? fNetwork.length * 8 : Integer.parseInt(cidr.substring(slash + 1).trim());
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid sub network: " + cidr);
		}
	}

	/** True when address has the same length as the network and its first prefix bits match. */
	public boolean isInSubNet(UnsignedByteArray address) {
		if (address.length() != fNetwork.length) {
			return false;
		}
		for (int bit = 0; bit < fPrefixLength; bit++) {
			int mask = 0x80 >> (bit % 8);
			if ((address.get(bit / 8) & mask) != ((fNetwork[bit / 8] & 0xFF) & mask)) {
				return false;
			}
		}
		return true;
	}
}
