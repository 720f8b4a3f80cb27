/*
 * Work for the server connection, run with no arguments; it may throw.
 */
package com.dorratra.introscope.agent.connection;

public interface IAgentCommand {
	void handleAgentCommand() throws Exception;
}
