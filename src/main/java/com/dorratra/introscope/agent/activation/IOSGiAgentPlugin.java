/*
 * Plugin contract whose getInstance call receives the agent that owns it.
 */
package com.dorratra.introscope.agent.activation;

public interface IOSGiAgentPlugin {
	void getInstance(com.dorratra.introscope.agent.IAgent owningAgent);
}
