package com.dorratra.introscope.agent.trace.cas;

/**
 * Hands out the boundary helper of the calling thread.
 */
public interface IBoundaryBlameStackHelperProvider
{
	/**
	 * The helper belongs to the calling thread and must not be handed to another thread.
	 */
	public IBoundaryBlameStackHelper getCurrentThreadHelper();
}
