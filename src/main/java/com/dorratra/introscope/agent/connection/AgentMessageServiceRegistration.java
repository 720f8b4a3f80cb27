package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.MessageServiceRegistration;

/**
 * A message service registration of the agent. When the agent name is to be prepended, the
 * service is registered under "host|process|agent[/relative name]" and moves when the agent is
 * renamed (see AgentMessageServiceRegistry).
 */
public class AgentMessageServiceRegistration extends MessageServiceRegistration {
	/**
	 * When false, the service keeps its relative name and does not move when the agent is renamed.
	 */
	private final boolean fPrependAgentName;

	public AgentMessageServiceRegistration(Object handler, Class interfaceClass, String relativeServiceName, String[] securityGroups, boolean grouped, boolean prependAgentName) {
		super(handler, interfaceClass, relativeServiceName, securityGroups, grouped);
		fPrependAgentName = prependAgentName;
	}

	public boolean isPrependAgentNameToRelativeServiceName() {
		return fPrependAgentName;
	}
}
