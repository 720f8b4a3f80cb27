/*
 * An agent command that takes in further commands through add and exposes its consolidable part.
 */
package com.dorratra.introscope.agent.connection;

public interface IConsolidatedAgentCommand extends IAgentCommand {
	void add(IConsolidatedAgentCommand newCommand);
	IConsolidableAgentCommand getConsolidableAgentCommand();
}
