/*
 * Works like the agent bridge command but against the app map agent service: handleAgentCommand
 * sends, and onAgentCommandCompletion receives the status.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.message.MessageUndeliverableException;

public interface IAppMapAgentServiceCommand {
	void handleAgentCommand(IAppMapAgentService appMapAgentService) throws MessageUndeliverableException;
	void onAgentCommandCompletion(int status);
}
