/*
 * Remote bean that lets a caller set, clear and replace auto-tracing triggers on this agent. Each
 * operation asks the tracer administrator for an intelligent instrumentation service and uses it
 * when present; otherwise it falls back to AutoTracingHelper, and set and clear pass the metric
 * prefix to whichever handler runs. When activated on a named bridge agent, activate derives that
 * prefix and a fixed agent name before the base class subscribes the name listener. The listener
 * then registers the service under the fixed name instead of the negotiated one.
 */
package com.dorratra.introscope.agent.beans.autotracing;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTriggerService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class AutoTracingTriggerServiceBean extends AAgentRemoteBean implements
        IAutoTracingTriggerService {

    /**
     * Set only for a named bridge agent; when non-null it overrides the names carried by
     * name-change events.
     */
    private String fNamedAgentName = null;
    /**
     * Prefix passed along with triggers; it stays null unless the bean is activated on a named
     * bridge agent.
     */
    private String fNamedAgentMetricPrefix = null;

    public boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException {
        // Null triggers report false rather than throwing; without an intelligent instrumentation
        // service the triggers go straight to the transaction structure.
        if (triggers == null) {
            return false;
        }

        // Looked up on each call, so the choice of handler follows the agent's current state.
        IIntelligentInstrumentationTracerHelper intelligentInstrumentationService = getAgent()
                .IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        if (intelligentInstrumentationService == null){
            return AutoTracingHelper.setAutoTracingTriggers(triggers, fNamedAgentMetricPrefix);
        }
        
        return (intelligentInstrumentationService.setAutoTracingTriggers(triggers, fNamedAgentMetricPrefix));
    }

    /**
     * Mirrors setAutoTracingTriggers: null input reports false, and the prefix goes to whichever
     * handler is used.
     */
    public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers) throws ConnectionException {
        if (triggers == null) {
            return false;
        }
        
        IIntelligentInstrumentationTracerHelper intelligentInstrumentationService = getAgent()
                .IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        if (intelligentInstrumentationService == null){
            return AutoTracingHelper.clearAutoTracingTriggers(triggers, fNamedAgentMetricPrefix);
        }

        return (intelligentInstrumentationService.clearAutoTracingTriggers(triggers, fNamedAgentMetricPrefix));
    }

    /**
     * Clears every trigger; unlike the other calls, it passes no prefix.
     */
    public boolean clearAllAutoTracingTriggers() throws ConnectionException {
        
        IIntelligentInstrumentationTracerHelper intelligentInstrumentationService = getAgent()
                .IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
        if (intelligentInstrumentationService == null){
            return AutoTracingHelper.clearAllAutoTracingTriggers();
        }
        return (intelligentInstrumentationService.clearAllAutoTracingTriggers());
    }

    /**
     * Both arrays must be non-null. Removals are sent through a set call with zero thresholds
     * rather than cleared. With 2 new triggers and 1 removed trigger, the array has length 3: new
     * triggers at indexes 0 and 1, the removed one at index 2.
     */
    public boolean updateAllAutoTraceingTriggers(
            IAutoTracingTrigger[] removeAutoTracingTriggers,
            IAutoTracingTrigger[] newAutoTracingTriggers)
            throws ConnectionException {

        int setTriggerCount = newAutoTracingTriggers.length;
        IAutoTracingTrigger[] allUpdatedTriggers = new IAutoTracingTrigger[removeAutoTracingTriggers.length
                + newAutoTracingTriggers.length];

        System.arraycopy(newAutoTracingTriggers, 0, allUpdatedTriggers, 0,
                setTriggerCount);

        // Threshold-based removal triggers are changed in place, so the caller's objects are
        // altered; other trigger types pass through unchanged.
        for (int i = 0; i < removeAutoTracingTriggers.length; i++) {
            // Set the elapsed time threshold to zero so these triggers no longer match.
            if (removeAutoTracingTriggers[i] instanceof AgentMetricThresholdTrigger) {
                ((AgentMetricThresholdTrigger) removeAutoTracingTriggers[i])
                        .setElapsedTimeThreshold(0L);
            }
            allUpdatedTriggers[setTriggerCount + i] = removeAutoTracingTriggers[i];
        }

        return setAutoTracingTriggers(allUpdatedTriggers);

    }

   
    protected Class getServiceClass() {
        return IAutoTracingTriggerService.class;
    }

    protected INameChangeListener createChangeListener() {
        return new AAgentBeanNameListener(this, getServiceClass()) {
            // Uses the fixed bridge name when activate set one, otherwise the name from the event.
            public void INameChangeListener_nameChanged(String agentName) {
                if (fNamedAgentName == null)
                    executeOnNameChanged(agentName);
                else
                    executeOnNameChanged(fNamedAgentName);
            }
        };
    }

    @Override
    public void activate() throws IsengardException {
        IAgent agent = (IAgent) getBeanDescriptor().getInstanceData();

        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        feedback.info("AutoTracingTriggerServiceBean activated.");

        // For a bridge adapter named X, the prefix becomes "!BRIDGE!X|".
        if (agent instanceof IsengardServerConnectionManager.NamedAgentAdapter) {
            String namedAgentMetricPrefix = ((IsengardServerConnectionManager.NamedAgentAdapter) agent)
                    .getName();
            fNamedAgentMetricPrefix = "!BRIDGE!" + namedAgentMetricPrefix + "|";
            fNamedAgentName = agent.IAgent_getName();
            feedback.debug("AutoTracingTriggerServiceBean using metric prefix: "
                    + fNamedAgentMetricPrefix);
        }
        // Called last so the fields above are set before the listener can receive its first event.
        super.activate();
    }

    @Override
    public void passivate() {
        // The superclass unsubscribes the listener first; the agent reference stays set, so the
        // logging after it still works.
        super.passivate();
        IAgent agent = getAgent();
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        feedback.info("AutoTracingTriggerServiceBean passivated.");
    }

}
