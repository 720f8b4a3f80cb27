package com.dorratra.introscope.agent.trace.cas;

/**
 * A path element that counts the faults seen on it (and, if subscribed, below it).
 */
public interface IFaultSubscriber
{
	/**
	 * True to also count faults that come from elements below this one.
	 */
	public boolean subscribeToDownstreamFaults();
	public IRepository getLocalFaultRepository();
}
