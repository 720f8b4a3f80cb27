package com.dorratra.introscope.agent.trace;

/**
 * Rewrites a metric name for one invocation, for example by filling in placeholders from the
 * traced call.
 */
public interface INameFormatter {

	/**
	 * Called per invocation, so it may use the traced call's data.
	 */
	public String INameFormatter_format(String name, InvocationData data);
}
