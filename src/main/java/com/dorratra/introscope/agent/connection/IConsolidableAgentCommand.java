/*
 * A command with a key, which can absorb another command through merge.
 */
package com.dorratra.introscope.agent.connection;

public interface IConsolidableAgentCommand {
	String getKey();
	void merge(IConsolidableAgentCommand consolidableAgentCommand);
}
