package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/** The agent's synchronous control service: the server calls it and waits for the answer. */
public interface ISyncAgentControlChannel extends IMessageService {

	/** "host|process|agent" of the agent behind this channel; also tells the server the agent answers. */
	public String getAgentName();
}
