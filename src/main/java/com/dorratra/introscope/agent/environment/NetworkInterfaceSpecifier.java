package com.dorratra.introscope.agent.environment;

/**
 * Names the primary network interface: "name" (e.g. "eth0") picks that interface's best address,
 * "name.index" (e.g. "eth0.1", see NetworkInterfaceDescriptor.getShortName) one address of it.
 */
public class NetworkInterfaceSpecifier {
	private final String fName;
	private final int fIndex;

	public NetworkInterfaceSpecifier(String specifier) {
		String s = specifier == null ? "" : specifier.trim();
		int index = -1;
		int dot = s.lastIndexOf('.');
		// A dot at position 0 or a non-numeric suffix keeps the whole text as the name, e.g.
		// "my.if" stays unsplit.
		if (dot > 0) {
			try {
				index = Integer.parseInt(s.substring(dot + 1));
				s = s.substring(0, dot);
			} catch (NumberFormatException e) {
				index = -1;
			}
		}
		fName = s;
		fIndex = index;
	}

	public boolean matches(NetworkInterfaceDescriptor descriptor) {
		// Index -1 matches any address of the named interface.
		return fName.equals(descriptor.getName()) && (fIndex < 0 || fIndex == descriptor.getIndex());
	}

	public String toString() {
		return fIndex < 0 ? fName : fName + "." + fIndex;
	}
}
