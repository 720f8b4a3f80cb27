package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * Server service that receives application map data from the agent.
 */
public interface IAppMapAgentService extends IMessageService
{
}
