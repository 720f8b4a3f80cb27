/*
 * Samples the host clock on every poll into one long-average accumulator and reports that
 * accumulator's single metric. The poller keeps no state beyond the accumulator, so its reset does
 * nothing.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.ILongAverageDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;

/** Records the host's clock (milliseconds since the epoch) each poll as "Host:Wall Clock Time", so clock skew against the server shows. */
public final class TimePoller implements IMetricRecordingAwareDataPoller {
	private final ILongAverageDataAccumulator fSystemTime;

	public TimePoller(DataAccumulatorFactory factory) {
		// safeGet never throws, so a bad name or the metric clamp yields an accumulator that drops
		// every data point.
		fSystemTime = factory.safeGetLongAverageDataAccumulator(KMetricNameConstants.kWallClockTime);
	}

	public AgentMetric[] IMetricRecordingAwareDataPoller_getMetrics() {
		return new AgentMetric[] { fSystemTime.IDataAccumulator_getMetric() };
	}

	public void IMetricRecordingAwareDataPoller_resetPoller() {
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		// Reads System.currentTimeMillis instead of nowInMillis, so the value is the host's wall
		// time at the moment of execution.
		fSystemTime.ILongAggregatingDataAccumulator_recordDataPoint(System.currentTimeMillis());
	}
}
