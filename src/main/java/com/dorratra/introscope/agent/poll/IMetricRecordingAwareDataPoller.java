package com.dorratra.introscope.agent.poll;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/** A poller that records its metrics each time it runs; it is not run while all its metrics are shut off. */
public interface IMetricRecordingAwareDataPoller extends ITimestampedRunnable {

	/**
	 * Read once when the handler is built; their shut-off state decides whether the poller runs.
	 */
	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics();

	/** Called instead of polling while the metrics are shut off. */
	public void IMetricRecordingAwareDataPoller_resetPoller();
}
