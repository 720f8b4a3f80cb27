/*
 * Told when the server connection goes up or down; add refuses commands unless overridden.
 */
package com.dorratra.introscope.agent.connection;

public interface IServerConnectionNotification {
	void connectionUp();
	void connectionDown();
	default boolean add(IAgentCommand data) {
		return false;
	}
}
