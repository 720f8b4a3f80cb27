/*
 * Holds a class name, method name and method descriptor that together name one method; the values
 * are stored as given, with no check for null or format, and never change.
 */
package com.dorratra.introscope.agent.trace.intelligent.frontend;

public class InitialFrontEndCandidate {

	private final String fClassname;
	private final String fMethodname;
	private final String fMethodDescriptor;
	
	public InitialFrontEndCandidate(String className, String methodName, String desc)
	{
		fClassname = className;
		fMethodname = methodName;
		fMethodDescriptor = desc;
	}

	public String getClassname() {
		return fClassname;
	}

	public String getMethodname() {
		return fMethodname;
	}
	
	public String getMethodDescriptor() {
		return fMethodDescriptor;
	}
}
