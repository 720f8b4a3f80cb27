/*
 * Switches the recording of a single metric off or back on.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface IMetricShutoffService {
	void setMetricShutoffState(AgentMetric metric, boolean shutoff);
}
