package com.dorratra.example.hosts;

import hp.javatools.bytecode.Preprocessor;

/**
 * Does the JVM's part for the hook api.hp.HPAutoProbe, through the stand-in of its interface
 * hp.javatools.bytecode.Preprocessor: creates the class named at start-up with the no-argument
 * constructor and hands it each class's internal name and bytes before defining the class (null
 * back means unchanged). Switched off by -Dcom.dorratra.introscope.probebuilder.hp.enable=false.
 * Arguments: [seconds the example application runs, default 20]
 */
public class HPAutoProbeExample {

	public static void main(String[] args) throws Exception {
		// The no-argument constructor is all the host calls before handing over classes.
		final Preprocessor hook = (Preprocessor) Class.forName("com.dorratra.introscope.api.hp.HPAutoProbe").newInstance();
		HostClassLoader.run("HPAutoProbe", new HostClassLoader.Hook() {
			public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
				// Converts to the internal name with slashes; a null answer is treated as
				// unchanged by HostClassLoader.
				return hook.instrument(className.replace('.', '/'), classBytes);
			}
		}, args);
	}
}
