/*
 * Wraps the delegate built by the base shim in a RemoteAgent, passing it the argument string kept
 * from construction.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.AgentShim;

public class RemoteAgentShim extends AgentShim
{
    private String fArgs;
    
    public RemoteAgentShim(String mainClassName, String args)
        throws InterruptedException
    {
        super(mainClassName);
        this.fArgs = args;
    }
    
    @Override
    protected void doCreateDelegate(String mainClassName) throws Throwable
    {
        super.doCreateDelegate(mainClassName);
        // This runs after the base creation, so the remote agent forwards to the delegate that was
        // already built.
        this.fDelegate = new RemoteAgent(this.fDelegate, this.fArgs);
    }
}
