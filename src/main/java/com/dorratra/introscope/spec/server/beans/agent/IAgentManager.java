package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;

/**
 * Server service that creates the agent bridge service for a connecting agent.
 */
public interface IAgentManager extends IMessageService
{
	/**
	 * Creates a bridge service for the agent whose asynchronous control channel is at the given
	 * pipe address and whose synchronous control channel is the given service.
	 */
	public MessageServiceInfo createNewAgentBridgeService(Object asyncControlChannelAddress, Object syncControlChannelInfo) throws ServiceException, ConnectionException;
}
