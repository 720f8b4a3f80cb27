package com.dorratra.example.hosts;

import java.util.Hashtable;

import weblogic.utils.classloaders.ClassPreProcessor;

/**
 * Does the application server's part for the hook api.weblogic.PreProcessor, through the stand-in of
 * its interface weblogic.utils.classloaders.ClassPreProcessor: creates the class its configuration
 * names with the no-argument constructor, initializes it, and hands it each class's name and bytes
 * before defining the class. Switched off by -Dcom.dorratra.introscope.probebuilder.weblogic.enable=false.
 * Arguments: [seconds the example application runs, default 20]
 */
public class PreProcessorExample {

	public static void main(String[] args) throws Exception {
		final ClassPreProcessor hook = (ClassPreProcessor) Class.forName("com.dorratra.introscope.api.weblogic.PreProcessor").newInstance();
		// The hook is initialized, with an empty table, before it is given any class.
		hook.initialize(new Hashtable());
		HostClassLoader.run("PreProcessor", new HostClassLoader.Hook() {
			public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
				// Whatever preProcess returns is what gets defined for the class.
				return hook.preProcess(className, classBytes);
			}
		}, args);
	}
}
