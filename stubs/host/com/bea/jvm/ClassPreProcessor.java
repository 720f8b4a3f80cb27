package com.bea.jvm;

/**
 * Stand-in for the JVM management API's class preprocessor (com.bea.jvm), for compiling and
 * trying the agent's hook here: the JVM hands each class's bytes to preProcess before it defines
 * the class.
 */
public interface ClassPreProcessor {

	public byte[] preProcess(ClassLoader loader, String className, byte[] classBytes);
}
