package com.dorratra.example.hosts;

import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVMFactory;

/**
 * Does the JVM's part for the hook api.jrockit.AutoProbeLoader, through the stand-in of its
 * management API com.bea.jvm: creates the class named at start-up with the no-argument constructor
 * (which registers its preprocessor with the JVM's class library), then hands the registered
 * preprocessor each class's loader, internal name and bytes before defining the class. Switched
 * off by -Dcom.dorratra.introscope.probebuilder.weblogic.enable=false (the hook uses PreProcessor).
 * Arguments: [seconds the example application runs, default 20]
 */
public class AutoProbeLoaderExample {

	public static void main(String[] args) throws Exception {
		// The constructor registers the preprocessor, so this must come before the preprocessor is
		// asked for below.
		Class.forName("com.dorratra.introscope.api.jrockit.AutoProbeLoader").newInstance();
		final ClassPreProcessor hook = JVMFactory.getJVM().getClassLibrary().getClassPreProcessor();
		HostClassLoader.run("AutoProbeLoader", new HostClassLoader.Hook() {
			public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
				// The preprocessor takes internal names: com.dorratra.example.ExampleApplication
				// becomes com/dorratra/example/ExampleApplication.
				return hook.preProcess(loader, className.replace('.', '/'), classBytes);
			}
		}, args);
	}
}
