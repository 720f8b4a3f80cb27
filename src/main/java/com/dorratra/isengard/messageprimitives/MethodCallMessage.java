package com.dorratra.isengard.messageprimitives;

import com.dorratra.isengard.message.AMessage;

import java.lang.reflect.Method;

/**
 * A call of an interface method on the handler of the destination mailbox. The answer, unless the
 * call is one-way, goes back to the source address as a MethodReturnMessage.
 */
public class MethodCallMessage extends AMessage {
	private static final long serialVersionUID = 1L;

	private final Class fInterface;
	private final String fMethodName;
	private final Class[] fParameterTypes;
	private final Object[] fArguments;
	private final boolean fOneWay;
	/**
	 * Method is not serializable, so only its declaring interface, name and parameter types
	 * travel, and the receiver resolves it in getMethod.
	 */
	private transient Method fMethod;

	public MethodCallMessage(Method method, Object[] arguments, boolean oneWay) {
		fMethod = method;
		fInterface = method.getDeclaringClass();
		fMethodName = method.getName();
		fParameterTypes = method.getParameterTypes();
		// A null argument list is stored as an empty array, so receivers never see null.
		fArguments = arguments == null ? new Object[0] : arguments;
		fOneWay = oneWay;
	}

	/** @return the called method, or null if the receiving side does not know it. */
	public Method getMethod() {
		if (fMethod == null) {
			try {
				// Only public methods are found; null tells the caller the receiving interface has
				// no such method.
				fMethod = fInterface.getMethod(fMethodName, fParameterTypes);
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		return fMethod;
	}

	public Class getInterface() {
		return fInterface;
	}

	public Object[] getArguments() {
		return fArguments;
	}

	public boolean isOneWay() {
		return fOneWay;
	}

	public String toString() {
		return "MethodCall[" + fInterface.getName() + "." + fMethodName + (fOneWay ? ", one-way]" : "]");
	}
}
