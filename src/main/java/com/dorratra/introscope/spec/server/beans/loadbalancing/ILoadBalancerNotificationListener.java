package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Told by the load balancer when the collector list for the agent changes.
 */
public interface ILoadBalancerNotificationListener
{
	/**
	 * Declared to throw ConnectionException, which reaches the caller.
	 */
	public void noticeLoadBalancerUpdated(AdvancedReconnectInfo reconnectInfo) throws ConnectionException;
}
