package com.dorratra.example.hosts;

import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbe;
import com.dorratra.introscope.api.autoprobe.IntroscopeAutoProbeFactory;

/**
 * Does the part of a program that hooks class loading itself and uses the agent's
 * api.autoprobe.IntroscopeAutoProbe: creates it through IntroscopeAutoProbeFactory, hands it each
 * class's loader, name and bytes before defining the class (null back means unchanged), and shuts
 * it down at the end. Switched off by creating it disabled: -Dexample.autoprobe.disabled=true.
 * Arguments: [seconds the example application runs, default 20]
 */
public class IntroscopeAutoProbeExample {

	public static void main(String[] args) throws Exception {
		// The first argument creates it disabled when the property is true.
		final IntroscopeAutoProbe hook = IntroscopeAutoProbeFactory.createIntroscopeAutoProbe(Boolean.getBoolean("example.autoprobe.disabled"), true, false, true);
		try {
			HostClassLoader.run("IntroscopeAutoProbe", new HostClassLoader.Hook() {
				public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
					// Passes the loader and dotted name as loaded; a null answer is treated as
					// unchanged by HostClassLoader.
					return hook.addProbes(loader, className, null, classBytes);
				}
			}, args);
		} finally {
			// Shuts the probe down even when the example application throws.
			hook.shutdown();
		}
	}
}
