/*
 * Binds a bean to the agent stored in its descriptor and keeps one message service registered
 * under a host|process|agent key, replacing it whenever the agent's negotiated name changes.
 * activate must run before any name event or passivate, because both use the agent it stores.
 * Subclasses supply the service work by overriding the two empty hooks.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.INameChangeListener;

public class AAgentBean extends AIsengardBean implements INameChangeListener
{
    private IAgent                    fAgent;
    /**
     * Key of the currently registered service, or null when none is registered.
     */
    private String                    fQualifiedAgentName;

    public void activate() throws Exception
    {
        fAgent = (IAgent) getBeanDescriptor().getInstanceData();
        fAgent.IAgent_addNegotiatedNameChangeListener(this);
    }

    public void passivate()
    {
        fAgent.IAgent_removeNegotiatedNameChangeListener(this);
        // Null until the first name-change event or after passivation, in which case no service
        // exists and there is nothing to destroy.
        if (fQualifiedAgentName != null)
        {
            destroyMessageService(fQualifiedAgentName);
            fQualifiedAgentName = null;
        }
    }

    protected final IAgent getAgent()
    {
        return fAgent;
    }

    protected void createMessageService(String qualifiedAgentName)
    {
    }

    protected void destroyMessageService(String agentName)
    {
    }

    /**
     * Synchronized so that concurrent name events cannot interleave the destroy and create steps.
     * With triplet {"h","p",…} and agentName "a", the key is "h|p|a"; the triplet's third element
     * is not used.
     */
    public synchronized void INameChangeListener_nameChanged(String agentName)
    {
        String[] hostProcessAgent = fAgent.IAgent_getHostProcessAgentTriplet();
        String agentHost = hostProcessAgent[0];
        String agentProcess = hostProcessAgent[1];
        String qualifiedAgentName = agentHost + "|" + agentProcess + "|" + agentName;
        // An unchanged name leaves the existing service in place.
        if (qualifiedAgentName.equals(fQualifiedAgentName))
        {
            return;
        }

        if (fQualifiedAgentName != null)
        {
            destroyMessageService(fQualifiedAgentName);
        }

        fQualifiedAgentName = qualifiedAgentName;
        this.createMessageService(fQualifiedAgentName);
    }
}
