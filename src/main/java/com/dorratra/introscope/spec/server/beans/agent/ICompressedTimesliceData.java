package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.introscope.spec.metric.AgentMetricData;

/**
 * One interval of metric data in a compressed form.
 */
public interface ICompressedTimesliceData
{
	/**
	 * Returns the metric data this set holds.
	 */
	public AgentMetricData[] toArray();
}
