/*
 * Builds the concrete agent, giving up first if the calling thread was interrupted.
 */
package com.dorratra.introscope.agent.runtime;

import com.dorratra.introscope.agent.AgentShimFeedbackChannel;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;

/** Creates the concrete agent of this runtime (the Java enterprise agent). */
public class NativeConcreteAgentFactory {

	public static EnterpriseAgent newConcreteAgent(AgentShimFeedbackChannel feedback, String mainClassName) throws InterruptedException, BadlyFormedNameException {
		// Thread.interrupted clears the flag as it tests it, so a caller catching the exception
		// finds the flag cleared.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return new Java2EnterpriseAgent(feedback, mainClassName);
	}
}
