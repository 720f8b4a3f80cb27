/*
 * Starts sustainability traces and exposes the agent, an atomic number factory and the metrics
 * switch.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.util.adt.IAtomicNumberFactory;

public interface ISustainabilityService {
	ISustainabilityServiceTrace startSustainabilityTrace();
	IAtomicNumberFactory getFactory();
	com.dorratra.introscope.agent.IAgent getAgent();
	boolean isSustainabilityMetricsEnabled();
}
