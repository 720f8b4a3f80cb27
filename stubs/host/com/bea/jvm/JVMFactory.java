package com.bea.jvm;

/**
 * Stand-in for the JVM management API's entry point (com.bea.jvm), for compiling and trying the
 * agent's hook here: hands out the one JVM of this process.
 */
public class JVMFactory {

	private static final JVM kJVM = new JVM();

	public static JVM getJVM() {
		return kJVM;
	}
}
