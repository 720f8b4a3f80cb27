/*
 * Single method that returns agent metric data as an array.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetricData;

public interface IHarvester {
	AgentMetricData[] harvest();
}
