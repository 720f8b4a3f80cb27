package com.dorratra.example.hosts;

import com.dorratra.introscope.api.iplanet.appserver.IASPreprocessor;

import java.util.Hashtable;

/**
 * Does the application server's part for the hook api.iplanet.appserver.IASAutoProbe, through the
 * agent's own interface IASPreprocessor: creates the class its configuration names with the
 * no-argument constructor, initializes it, and hands it each class's name and bytes before defining
 * the class. Switched off by -Dcom.dorratra.introscope.probebuilder.iplanet.appserver.enable=false.
 * Arguments: [seconds the example application runs, default 20]
 */
public class IASAutoProbeExample {

	public static void main(String[] args) throws Exception {
		final IASPreprocessor hook = (IASPreprocessor) Class.forName("com.dorratra.introscope.api.iplanet.appserver.IASAutoProbe").newInstance();
		// The empty table is the whole configuration given; it must come before the first
		// preprocess.
		hook.initialize(new Hashtable());
		HostClassLoader.run("IASAutoProbe", new HostClassLoader.Hook() {
			public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
				// Takes the dotted class name as loaded, not the internal name.
				return hook.preprocess(className, classBytes);
			}
		}, args);
	}
}
