package com.dorratra.introscope.api.autoprobe;

import java.security.ProtectionDomain;

/** Class-file probing entry point for hosts that hand class bytes over themselves. */
public interface IntroscopeAutoProbe {

	public byte[] addProbes(ClassLoader loader, String className, Class classBeingRedefined, byte[] classBytes);

	/**
	 * Variant that also receives the protection domain of the class.
	 */
	public byte[] addProbes(ClassLoader loader, String className, Class classBeingRedefined, byte[] classBytes, ProtectionDomain protectionDomain);

	public void shutdown();
}
