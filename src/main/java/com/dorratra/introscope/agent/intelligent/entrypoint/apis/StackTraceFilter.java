package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * May return a shorter or reordered array; the original indexes stay available through getIndex.
 */
public interface StackTraceFilter {

	/**
	 * Filters the elements
	 * 
	 * @param trace trace elements
	 * @return filtered trace elements
	 */
	public IndexAwareTraceElement[] filter(IndexAwareTraceElement[] trace);
}
