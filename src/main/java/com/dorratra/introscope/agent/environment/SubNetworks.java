package com.dorratra.introscope.agent.environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The sub networks that rank network interfaces, read from a SubNetworks.txt stream of lines
 * "<category> <cidr>", category one of PrivateIPv4, PrivateIPv6, IPv6Tunneling; '#' starts a
 * comment. Bad lines are skipped.
 */
public class SubNetworks {
	private final List fPrivateIPv4 = new ArrayList();
	private final List fPrivateIPv6 = new ArrayList();
	private final List fIPv6Tunneling = new ArrayList();

	public SubNetworks(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			String[] parts = line.trim().split("\\s+");
			// Blank lines, one-word lines and lines with extra words are skipped.
			if (parts.length != 2) {
				continue;
			}
			List target = "PrivateIPv4".equalsIgnoreCase(parts[0]) ? fPrivateIPv4
					: "PrivateIPv6".equalsIgnoreCase(parts[0]) ? fPrivateIPv6
					: "IPv6Tunneling".equalsIgnoreCase(parts[0]) ? fIPv6Tunneling : null;
			// Unknown categories are ignored; category names match in any case.
			if (target != null) {
				try {
					target.add(new SubNetworkDescriptor(parts[1]));
				} catch (IllegalArgumentException e) {
					// skip the bad entry
				}
			}
		}
	}

	public List getPrivateIPv4SubNets() {
		return fPrivateIPv4;
	}

	public List getPrivateIPv6SubNets() {
		return fPrivateIPv6;
	}

	public List getIPv6TunnelingSubNets() {
		return fIPv6Tunneling;
	}
}
