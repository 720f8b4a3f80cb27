package com.bea.jvm;

/**
 * Stand-in for the JVM management API's view of the running JVM (com.bea.jvm), for compiling and
 * trying the agent's hook here.
 */
public class JVM {

	private final ClassLibrary fClassLibrary = new ClassLibrary();

	public ClassLibrary getClassLibrary() {
		return fClassLibrary;
	}
}
