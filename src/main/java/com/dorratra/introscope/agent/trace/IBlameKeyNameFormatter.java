package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Computes the blame component of an invocation from the tracer's formatted name.
 */
public interface IBlameKeyNameFormatter {

	/**
	 * Called per invocation; formattedName is the tracer's already formatted name.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel feedback, String formattedName, InvocationData data);
}
