/*
 * Reads a network interface's MAC address as unsigned bytes.
 */
package com.dorratra.introscope.agent.environment;

import java.net.NetworkInterface;

public interface IMacAddressResolver {
	UnsignedByteArray getMacAddress(NetworkInterface networkInterface);
}
