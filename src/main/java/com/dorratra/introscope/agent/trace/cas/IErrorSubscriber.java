package com.dorratra.introscope.agent.trace.cas;

/**
 * A path element that counts the errors seen on it (and, if subscribed, below it).
 */
public interface IErrorSubscriber
{
	/**
	 * True to also count errors that come from elements below this one.
	 */
	public boolean subscribeToDownstreamErrors();
	public IRepository getLocalErrorRepository();
}
