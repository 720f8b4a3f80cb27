/*
 * Told when a metric stops or resumes recording; MetricRecordingAdministrator catches and
 * debug-logs what a callback throws.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

public interface IMetricRecordingListener {
	void IMetricRecordingListener_metricIsShutOff(AgentMetric metric);
	void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric);
}
