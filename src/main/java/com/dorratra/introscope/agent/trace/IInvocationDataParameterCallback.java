package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * Adds the parameters of one traced call to a transaction trace component.
 */
public interface IInvocationDataParameterCallback {

	/**
	 * Puts this call's parameters into the given map, which is changed in place.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);

	/**
	 * Stack elements that are not invocation data carry no parameters of their own.
	 */
	public default void IInvocationDataParameterCallback_addParameters(IStackElement element, Map parameters) {
		if (element instanceof InvocationData) {
			IInvocationDataParameterCallback_addParameters((InvocationData) element, parameters);
		}
	}
}
