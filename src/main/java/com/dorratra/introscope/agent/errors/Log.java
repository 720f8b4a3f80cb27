package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/** Feedback channel of the error detector classes: the agent's channel, taken when first used. */
public class Log {
	/**
	 * Read once when the class is initialized; later changes to the agent shim are not seen.
	 */
	public static final IModuleFeedbackChannel out = AgentShim.getAgentShim().IAgentShim_getModuleFeedback();
}
