/*
 * A command sent to the server's agent bridge service: handleAgentCommand does the sending, and
 * onAgentCommandCompletion is told its outcome as a status code.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.message.MessageUndeliverableException;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public interface IAgentBridgeCommand {
	void onAgentCommandCompletion(int status);
	void handleAgentCommand(IAgentBridgeService service) throws MessageUndeliverableException, ConnectionException;
}
