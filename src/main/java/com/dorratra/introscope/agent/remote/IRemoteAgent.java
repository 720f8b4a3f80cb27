/*
 * Agent that can send event strings and supply sequence numbers and thread ids.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.IAgent;

public interface IRemoteAgent extends IAgent
{
    public void sendEventMessage(String statement);
    
    public long getNextSequence();
    
    public String getThreadId();
}
