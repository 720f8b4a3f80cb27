package com.dorratra.introscope.agent.trace;

import java.util.Map;

/**
 * Parameter callback that may hand back a different map, which then replaces the one passed in.
 */
public interface IEnhancedInvocationDataParameterCallback extends IInvocationDataParameterCallback {

	/**
	 * The returned map replaces the one passed in, so return that one to keep it.
	 */
	public Map IInvocationDataParameterCallback_addParametersAndReturnMap(InvocationData data, Map parameters);
}
