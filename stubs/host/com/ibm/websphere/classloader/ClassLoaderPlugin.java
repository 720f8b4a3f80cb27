package com.ibm.websphere.classloader;

/**
 * Stand-in for the application server's class loader plugin interface
 * (com.ibm.websphere.classloader), for compiling and trying the agent's hook here: the server hands
 * each application or runtime class's bytes to the plugin before it defines the class.
 */
public interface ClassLoaderPlugin {

	public byte[] preDefineApplicationClass(String className, byte[] classBytes);

	public byte[] preDefineRuntimeClass(String className, byte[] classBytes);
}
