package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/** Debug mode: the agent's log is switched to its most detailed level. */
public class DebugModeActivator {

	public static void activateDebugMode(IAgent agent) {
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		// Only an application feedback channel can change the level; any other channel is left as
		// it is.
		if (feedback instanceof IApplicationFeedbackChannel) {
			((IApplicationFeedbackChannel) feedback).setRootVerbose();
		}
	}
}
