package com.dorratra.example.hosts;

import com.ibm.websphere.classloader.ClassLoaderPlugin;

/**
 * Does the application server's part for the hook api.websphere.WASAutoProbe, through the stand-in
 * of its interface com.ibm.websphere.classloader.ClassLoaderPlugin: creates the plugin class its
 * configuration names with the no-argument constructor and hands it each application class's name
 * and bytes before defining the class. Switched off by
 * -Dcom.dorratra.introscope.probebuilder.websphere.enable=false.
 * Arguments: [seconds the example application runs, default 20]
 */
public class WASAutoProbeExample {

	public static void main(String[] args) throws Exception {
		// Created with the no-argument constructor; no initialization call is made before classes
		// are handed over.
		final ClassLoaderPlugin hook = (ClassLoaderPlugin) Class.forName("com.dorratra.introscope.api.websphere.WASAutoProbe").newInstance();
		HostClassLoader.run("WASAutoProbe", new HostClassLoader.Hook() {
			public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
				// The returned bytes are what gets defined for the class.
				return hook.preDefineApplicationClass(className, classBytes);
			}
		}, args);
	}
}
