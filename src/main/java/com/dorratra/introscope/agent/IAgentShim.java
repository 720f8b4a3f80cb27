/*
 * Gives callers the module feedback channel and this package's agent, and tells whether a metric
 * is shut off.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface IAgentShim {
	IModuleFeedbackChannel IAgentShim_getModuleFeedback();
	com.dorratra.introscope.agent.IAgent IAgentShim_getAgent() throws AgentNotAvailableException;
	boolean IAgentShim_isMetricShutOff(AgentMetric metric);
}
