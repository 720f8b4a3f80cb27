/*
 * Callback for a metric that metric aging has removed.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface IMetricAgedListener {
	void IMetricAgedListener_metricIsAged(AgentMetric agentMetric);
}
