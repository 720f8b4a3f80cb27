package com.dorratra.introscope.agent.trace.cas;

/**
 * A path element that counts the stalls seen on it (and, if subscribed, below it).
 */
public interface IStallSubscriber
{
	/**
	 * True to also count stalls that come from elements below this one.
	 */
	public boolean subscribeToDownstreamStalls();
	public IRepository getLocalStallRepository();
}
