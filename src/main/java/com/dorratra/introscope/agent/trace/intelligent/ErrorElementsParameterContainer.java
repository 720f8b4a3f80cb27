/*
 * Holds the error-element parameter maps keyed by invocation id, so callers can check, fetch or
 * clear the parameters stored for an invocation.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import java.util.HashMap;

/**
 * Helper class to contain ParametersErrorElements
 */
public class ErrorElementsParameterContainer {
	
	/**
	 * The key string is this class's own fully qualified name.
	 */
	public final static String kErrorElementsKey="com.dorratra.introscope.agent.trace.intelligent.ErrorElementsParameterContainer";
	private HashMap fParameterMap= new HashMap();
	
	public void addParameters(int aInvocationID ,HashMap aParametersErrorElements) {
		// A second add for the same invocation id replaces the earlier map; getParameters returns
		// null for an id that was never added.
		fParameterMap.put(aInvocationID, aParametersErrorElements);
	}
	
	public HashMap getParameters(int aInvocationID ) {
		return (HashMap)fParameterMap.get(aInvocationID);
	}
	
	public boolean hasErrorElement(int aInvocationID ) {
		return fParameterMap.containsKey(aInvocationID);
	}

	public void clearParams(){
		fParameterMap.clear();
	}
}
