/*
 * Builds a NetworkInterfaceDescriptor for each address of each local interface, passing along the
 * host's default addresses, the address's position within its interface, a MAC resolver and the
 * optional sub network table read once in the constructor. getAllNetworkInterfaces lists and sorts
 * them on every call. findNetworkInterface uses that list and returns the first match, so the best
 * ranked match wins.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/** Lists the addresses of this host's network interfaces as descriptors, best candidate first. */
public class NetworkInterfaceDescriptorFactory {
	private final Module fModule;
	private final IModuleFeedbackChannel fFeedback;
	private final SubNetworks fSubNetworks;

	/**
	 * A missing, empty or unreadable hardware address gives null rather than an exception.
	 */
	private static final IMacAddressResolver kMacAddressResolver = new IMacAddressResolver() {
		public UnsignedByteArray getMacAddress(NetworkInterface networkInterface) {
			try {
				byte[] mac = networkInterface.getHardwareAddress();
				return mac == null || mac.length == 0 ? null : new UnsignedByteArray(mac);
			} catch (Exception e) {
				return null;
			}
		}
	};

	/** subNetworksStream may be null (no sub network ranking); it is read here and not closed. */
	public NetworkInterfaceDescriptorFactory(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer, InputStream subNetworksStream) {
		fModule = module;
		fFeedback = feedback;
		// A stream that fails to parse is only logged at debug level, and the factory then works
		// without sub networks, as it does with a null stream.
		SubNetworks subNetworks = null;
		if (subNetworksStream != null) {
			try {
				subNetworks = new SubNetworks(subNetworksStream);
			} catch (Exception e) {
				feedback.debug(module, "Unable to read the sub networks definitions", e);
			}
		}
		fSubNetworks = subNetworks;
	}

	/**
	 * All interface addresses, ordered by preferred family (1 = IPv4 first, 2 = IPv6 first, else no
	 * preference) and then by weight, highest first. Null when there is none.
	 */
	public NetworkInterfaceDescriptor[] getAllNetworkInterfaces(final int ipFamilyOrder) {
		List result = new ArrayList();
		InetAddress[] defaults = null;
		try {
			// These are the addresses the local host name resolves to; they stay null when the
			// lookup fails, and every descriptor gets them.
			defaults = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			// no default addresses
		}
		try {
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
				// The index starts at 0 for each interface. index++ runs before the constructor,
				// so a rejected address still uses up its number.
				int index = 0;
				for (Enumeration addresses = ni.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress address = (InetAddress) addresses.nextElement();
					try {
						result.add(new NetworkInterfaceDescriptor(ni, address, defaults, index++, kMacAddressResolver, fSubNetworks));
					} catch (IllegalArgumentException e) {
						// skip this address
					}
				}
			}
		} catch (Exception e) {
			fFeedback.debug(fModule, "Unable to list the network interfaces", e);
		}
		// Null, not an empty array, when nothing was found, and also when listing failed.
		if (result.isEmpty()) {
			return null;
		}
		Collections.sort(result, new Comparator() {
			public int compare(Object o1, Object o2) {
				NetworkInterfaceDescriptor d1 = (NetworkInterfaceDescriptor) o1;
				NetworkInterfaceDescriptor d2 = (NetworkInterfaceDescriptor) o2;
				// Family rank comes first, then weight from highest to lowest. With ipFamilyOrder
				// 1, an IPv4 address of weight 2 (rank 0) sorts before an IPv6 address of weight 9
				// (rank 1); with order 0 both rank 0, so the weight 9 address comes first. The
				// sort is stable, so ties keep their listing order.
				int f = familyRank(d1) - familyRank(d2);
				return f != 0 ? f : d2.getWeight() - d1.getWeight();
			}

			private int familyRank(NetworkInterfaceDescriptor d) {
				boolean v4 = "IPv4".equals(d.getIpAddressFamily());
				return ipFamilyOrder == 1 ? (v4 ? 0 : 1) : ipFamilyOrder == 2 ? (v4 ? 1 : 0) : 0;
			}
		});
		if (fFeedback.isDebugEnabled(fModule)) {
			for (int i = 0; i < result.size(); i++) {
				fFeedback.debug(fModule, "Network interface: " + result.get(i));
			}
		}
		return (NetworkInterfaceDescriptor[]) result.toArray(new NetworkInterfaceDescriptor[result.size()]);
	}

	/** The best address of the interface the specifier names, or null. */
	public NetworkInterfaceDescriptor findNetworkInterface(NetworkInterfaceSpecifier specifier) {
		// Order 0 means family does not change which address wins; only weight decides among
		// addresses of the named interface.
		NetworkInterfaceDescriptor[] all = getAllNetworkInterfaces(0);
		for (int i = 0; all != null && i < all.length; i++) {
			if (specifier.matches(all[i])) {
				return all[i];
			}
		}
		return null;
	}
}
