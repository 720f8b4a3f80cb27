/*
 * Base for beans that expose an agent-side message service keyed by the agent's host, process and
 * negotiated name. The subclass supplies a name-change listener at construction. activate records
 * the agent with its host and process, then subscribes that listener, which later calls back into
 * the destroy and create helpers here. passivate unsubscribes the listener and clears the active
 * flag before the superclass passivates.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.INameChangeListener;

abstract public class AAgentRemoteBean extends AIsengardBean {

    // Agent on which the bean lives (potentially the Bridge Agent) 
    private IAgent fAgent;
    private String fAgentHost;
    private String fAgentProcess;
    /**
     * Key of the current service registration. The listener writes it, and it stays null until the
     * first name event.
     */
    private String fQualifiedAgentName;

    private INameChangeListener fChangeListener;
    /**
     * Volatile so that a flag write made in activate or passivate is seen by other threads.
     */
    private volatile boolean fActive;

    /**
     * createChangeListener runs from this constructor, before a subclass's own field initializers,
     * so an override must not depend on those fields while building the listener.
     */
    public AAgentRemoteBean() {
        setChangeListener(createChangeListener());
    }

    public void setAgent(IAgent fAgent) {
        this.fAgent = fAgent;
    }

    public IAgent getAgent() {
        return fAgent;
    }

    public void setAgentHost(String fAgentHost) {
        this.fAgentHost = fAgentHost;
    }

    public String getAgentHost() {
        return fAgentHost;
    }

    public void setAgentProcess(String fAgentProcess) {
        this.fAgentProcess = fAgentProcess;
    }

    public String getAgentProcess() {
        return fAgentProcess;
    }

    public void setQualifiedAgentName(String agentName) {
        this.fQualifiedAgentName = agentName;
    }

    public String getQualifiedAgentName() {
        return fQualifiedAgentName;
    }

    private void setChangeListener(INameChangeListener fChangeListener) {
        this.fChangeListener = fChangeListener;
    }

    protected INameChangeListener getChangeListener() {
        return fChangeListener;
    }

    protected abstract INameChangeListener createChangeListener();

    /**
     * Host and process are stored before the listener is added because the listener reads them
     * when composing the key.
     */
    @Override
    public void activate() throws IsengardException {
        setAgent((IAgent) getBeanDescriptor().getInstanceData());
        // Note: if the bean is activating on the agent, this triplet also represents the
        // triplet of the parent agent (not necessarily the bridge agent) 
        String[] hostProcessAgent = getAgent()
                .IAgent_getHostProcessAgentTriplet();
        setAgentHost(hostProcessAgent[0]);
        setAgentProcess(hostProcessAgent[1]);

        fActive = true;
        getAgent().IAgent_addNegotiatedNameChangeListener(getChangeListener());
    }

    protected abstract Class getServiceClass();

    @Override
    public void passivate() {
        // Deregister name change listener
        INameChangeListener listener = getChangeListener();
        if (listener != null) {
            getAgent().IAgent_removeNegotiatedNameChangeListener(listener);
        }
        fActive = false;
        super.passivate();
    }

    private boolean isActive() {
        return fActive;
    }

    /**
     * Uses the stored key, so it must run before that key is replaced, as the listener does.
     */
    public void destroyMessageServiceFromListener(Class type)
            throws InvalidPathException, InvalidIsengardInterface,
            ConnectionException {
        destroyMessageService(type, getQualifiedAgentName());
    }

    /**
     * Creates the service under the stored key with the servers Workstation and Server, so the key
     * must be set first.
     */
    public void createMessageServiceFromListener(
            Class serviceAsMessageServiceProviderClass,
            String agentName, String[] availableServers)
            throws EntryAlreadyExistsException, InvalidPathException,
            InvalidIsengardInterface, ConnectionException {
        createMessageService(serviceAsMessageServiceProviderClass,
                this.getQualifiedAgentName(), new String[] { "Workstation",
                        "Server" });
    }

}
