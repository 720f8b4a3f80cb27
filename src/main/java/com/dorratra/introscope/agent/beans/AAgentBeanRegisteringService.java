package com.dorratra.introscope.agent.beans;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.isengard.container.BeanActivationException;

import java.util.Map;

/**
 * Agent service that adds a bean to the server connection each time that connection comes up.
 */
abstract public class AAgentBeanRegisteringService implements IAgentService {

    private IAgent fAgent;

    public void IAgentService_startService(IAgent agent, Map args) throws Exception {
        fAgent = agent;
        // Busy-spins with no sleep or timeout until the server connection exists, so startService
        // blocks the calling thread until then.
        while (fAgent.IAgent_getIsengardServerConnection() == null) {
            // Wait until agent connects to server
        }
        // Add listener for agent connections to server
        fAgent.IAgent_getIsengardServerConnection()
                .addConnectionObserver(new ServerConnectionNotification());
    }

    /**
     * Runs on every connection up and down event, so the bean is added again after each reconnect.
     */
    private class ServerConnectionNotification implements
            IServerConnectionNotification {

        @Override
        public void connectionUp() {
            noticeConnectionUp(fAgent);
        }

        @Override
        public void connectionDown() {
            noticeConnectionDown(fAgent);
        }

    }

    /* Method to be called when the connection to the server is established */
    protected void noticeConnectionUp(IAgent agent) {
        try{
            agent.IAgent_getIsengardServerConnection()
                    .addBean(getBeanClass(), agent);
        } catch (BeanActivationException b){
            agent.IAgent_getModuleFeedback().error("The "  + getClass().getName() +
                    " extension was unable to register the bean " + getBeanClass().getName());
            agent.IAgent_getModuleFeedback().verbose(b);
        }
    }

    /* Method to be called when the connection to the server is lost */
    protected void noticeConnectionDown(IAgent agent) {

    }

    protected abstract Class getBeanClass();
}
