package com.dorratra.introscope.agent.trace.cas;

import java.util.Iterator;

/**
 * A metric holder whose metrics are harvested through it: getMetrics iterates Map.Entry of
 * repository to AgentMetric[].
 */
public interface IMetricHolder extends ISharedMetricHolder
{
	/**
	 * Harvesting reads the repositories only through this iterator.
	 */
	public Iterator getMetrics();
}
