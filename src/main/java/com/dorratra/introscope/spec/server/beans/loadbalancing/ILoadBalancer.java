/*
 * Load balancer service: an agent asks for one collector or a list of collectors to connect to,
 * and can register a callback to hear about changes.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Server service that tells an agent which collector to connect to.
 */
public interface ILoadBalancer extends IMessageService
{
	public ReconnectInfo getCollectorToReconnectTo(String hostName, String processName, String agentName, int metricCount, String socketType);

	public AdvancedReconnectInfo getCollectorReconnectList(String hostName, String ipAddress, String processName, String agentName, int metricCount, String socketType, boolean hasFallbacks);

	/**
	 * Registers callback for later updates about the agent named by qualifiedAgentName.
	 */
	public void registerLoadBalancerNotification(LoadBalancerNotificationCallback callback, String qualifiedAgentName);
}
