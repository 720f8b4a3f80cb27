package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * Implementations that run out of filters return the input unchanged.
 */
public interface TraceFilterChain {
	
	/**
	 * Executes the next filter in the chain. 
	 *   
	 * @param trace array of trace elements
	 * @return filtered trace elements, or the given trace if no filter is left
	 */
	public IndexAwareTraceElement[] doExecuteNextFilter(IndexAwareTraceElement[] trace);
}
