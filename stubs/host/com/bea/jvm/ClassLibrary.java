package com.bea.jvm;

/**
 * Stand-in for the JVM management API's class library (com.bea.jvm), for compiling and trying the
 * agent's hook here: it holds the one class preprocessor the JVM calls before defining a class.
 */
public class ClassLibrary {

	private volatile ClassPreProcessor fPreProcessor;

	/**
	 * Only stores it; unlike the JVM's class library, no class is ever passed through it here.
	 */
	public void setClassPreProcessor(ClassPreProcessor preProcessor) {
		fPreProcessor = preProcessor;
	}

	public ClassPreProcessor getClassPreProcessor() {
		return fPreProcessor;
	}
}
