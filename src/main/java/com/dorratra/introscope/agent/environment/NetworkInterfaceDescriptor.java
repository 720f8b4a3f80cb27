/*
 * Describes one IP address of a network interface and ranks it. The constructor formats the
 * address, resolves MAC, host and domain names, and fixes a weight from how the address
 * classifies. Classification uses the JDK loopback, link-local and site-local tests, plus private
 * and IPv6-tunnel sub-network lists from SubNetworks matched against the raw address bytes.
 * Equality and hashing use name, index and weight only.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.introscope.agent.util.AgentStringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

public class NetworkInterfaceDescriptor {
	private final String name;
	private final String displayName;
	private final int index;
	
	private final boolean isIPv4Address;
	private final InetAddress ipAddress;
	private final UnsignedByteArray ipAddressBytes;
	private final String ipAddressAsString;
	
	private final String macAddress;
	private final String hostName;
	private final String domainName;
	
	/**
	 * Addresses of the default interface; an address equal to one of them raises the weight.
	 */
	private final InetAddress[] defaultIPAddresses;
	
	private final int weight;
	
	private final SubNetworks subNetworks;

	/**
	 * ipAddress must be non-null because its bytes are read at once. macAddressResolver and
	 * subNetworks may be null: a null resolver leaves the MAC null, and null subNetworks makes the
	 * private and tunnel tests false.
	 */
	public NetworkInterfaceDescriptor(NetworkInterface ni, InetAddress ipAddress, InetAddress[] defaultIPAddresses, int index,
			IMacAddressResolver macAddressResolver, SubNetworks subNetworks)
			throws IllegalArgumentException {

		this.name = getNetworkInterfaceName(ni);
		this.displayName = getNetworkInterfaceDisplayName(ni);
		this.defaultIPAddresses = defaultIPAddresses;
		this.index = index;
		this.subNetworks = subNetworks;
		
		this.isIPv4Address = ipAddress instanceof Inet4Address;

		this.ipAddress = ipAddress;
		ipAddressBytes = new UnsignedByteArray(ipAddress.getAddress());
		ipAddressAsString = computeIPAddressAsString();
		
		UnsignedByteArray macAddresBytes = macAddressResolver != null ? macAddressResolver.getMacAddress(ni) : null;
		macAddress = macAddresBytes != null ? macAddresBytes.format(1, 2, "-", false, true) : null;
		
		String canonicalHostName = ipAddress.getCanonicalHostName();
		// Is the fully qualified host name resolved or do we have the IP address as a string?
		if(canonicalHostName != null && !canonicalHostName.equals(ipAddressAsString)) {
		    // The first part becomes the host name and any second part the domain name.
		    String[] fqdn = AgentStringUtils.splitOnIndexOf(canonicalHostName, '.');
		    
		    hostName = fqdn[0];
		    domainName = fqdn.length > 1 ? fqdn[1] : null;
		} else {
		    // When reverse lookup only gave back the address text, that text is kept as the host
		    // name and no domain is set.
		    hostName = canonicalHostName;
		    domainName = null;
		}
		
		weight = computeWeight();
	}

	private String getNetworkInterfaceName(NetworkInterface ni) {
		return ni.getName();
	}
	
	private String getNetworkInterfaceDisplayName(NetworkInterface ni) {
		return ni.getDisplayName();
	}
	
	public boolean isDefaultIPAddress() {
		if(ipAddress == null || defaultIPAddresses == null) {
			return false;
		}
		for (int i = 0; i < defaultIPAddresses.length; i++) {
			if(ipAddress.equals(defaultIPAddresses[i])) {
				return true;
			}
		}
		return false;
	}

	public boolean isLoopbackAddress() {
		if (ipAddress != null && ipAddress.isLoopbackAddress()) {
			return true;
		}
		return false;
	}

	/**
	 * Only IPv6 addresses are checked, and only against the tunneling sub-nets.
	 */
	public boolean isIPv6Tunnel() {
		if(subNetworks == null || isIPv4Address) {
			return false;
		}
		if(isInSubNet(subNetworks.getIPv6TunnelingSubNets())) {
			return true;
		}
		return false;
	}

	public boolean isLocalAddress() {
		if(isLinkLocalAddress() || isSiteLocalAddress() || isPrivateAddress()) {
			return true;
		}
		return false;
	}

	public boolean isLinkLocalAddress() {
		if (ipAddress != null && ipAddress.isLinkLocalAddress()) {
			return true;
		}
		return false;
	}
	
	public boolean isSiteLocalAddress() {
		if (ipAddress != null && ipAddress.isSiteLocalAddress()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the IPv4 or IPv6 private list to match the address family.
	 */
	public boolean isPrivateAddress() {
		if(subNetworks == null) {
			return false;
		}
		if(isInSubNet(isIPv4Address ? subNetworks.getPrivateIPv4SubNets() : subNetworks.getPrivateIPv6SubNets())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true on the first descriptor containing the address bytes; an empty list gives
	 * false.
	 */
	private boolean isInSubNet(List subNets) {
		Iterator i = subNets.iterator();
		while(i.hasNext()) {
			SubNetworkDescriptor snd = (SubNetworkDescriptor) i.next();
			if(snd.isInSubNet(ipAddressBytes)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: a non-loopback, non-local, non-tunnel default address with MAC, host and domain
	 * scores 1+1+2+5+5+5 = 19. A loopback address skips all address points, so with only a host
	 * name it scores 5.
	 */
	private int computeWeight()
	{
		int addressWeight = 0;
		if (!isLoopbackAddress()) {
			if (!isLocalAddress()) {
				// lower weight to addresses on a local network
				addressWeight++;
			}
			if (!isIPv6Tunnel()) {
				// lower weight to IPv6 Tunneling addresses
				addressWeight++;
			}
			if (isDefaultIPAddress()) {
				// raises weight of IP address associated to the default interface
				addressWeight += 2;
			}
		}
		return addressWeight
				+ (isEmpty(macAddress) ? 0 : 5)
				+ (isEmpty(hostName) ? 0 : 5)
				+ (isEmpty(domainName) ? 0 : 5);
	}
	
	/**
	 * Blank or whitespace-only text counts as empty and adds no weight.
	 */
	private boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
	
	/**
	 * IPv4 is joined with "." and IPv6 with ":"; the constructor also compares this text to the
	 * canonical host name.
	 */
	private String computeIPAddressAsString() {
		return isIPv4Address ? formatIPAddressAsString(1, ".") : formatIPAddressAsString(2, ":");
	}
	
	private String formatIPAddressAsString(int octetFormat, String separator) {
		return ipAddressBytes.format(octetFormat, 1, separator, isIPv4Address, false);
	}

	public InetAddress getIpAddress() {
		return this.ipAddress;
	}

	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Name plus index, e.g. "eth0" with index 1 gives "eth0.1".
	 */
	public String getShortName() {
	    return this.name + "." + index;
	}
	
	public int getIndex() {
		return index;
	}

	public String getIpAddressFamily() {
		return isIPv4Address ? "IPv4" : "IPv6";
	}
	
	public String getIpAddressAsString() {
		return this.ipAddressAsString;
	}
	
	public String getMacAddress() {
		return macAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public String getDomainName() {
		return domainName;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Uses the same fields as equals (weight, name, index), so equal descriptors hash alike.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.weight;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + index;
		return result;
	}

	/**
	 * Descriptors for different addresses compare equal when name, index and weight match, because
	 * address and MAC are not compared.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final NetworkInterfaceDescriptor other = (NetworkInterfaceDescriptor) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (this.weight != other.weight)
			return false;
		if (this.index != other.index)
			return false;
		
		return true;
	}


	/**
	 * Classification flags are recomputed on each call, while the weight is the value fixed at
	 * construction.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\"").append(name).append(".").append(String.valueOf(index)).append("\" ")
			.append(getIpAddressFamily()).append("=").append(this.ipAddressAsString)
			.append(", mac=").append(macAddress)
			.append(", host=").append(hostName)
			.append(", domain=").append(domainName)
			.append(", local=").append(isLocalAddress())
			.append(", private=").append(isPrivateAddress())
			.append(", tunnel=").append(isIPv6Tunnel())
			.append(", link local=").append(isLinkLocalAddress())
			.append(", site local=").append(isSiteLocalAddress())
			.append(", loopback=").append(isLoopbackAddress())
			.append(", weight=").append(String.valueOf(weight));
		return sb.toString();
	}

}
