package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** What one timeslice reports: the accumulators to harvest, and the metrics new and dead since the last timeslice. */
public class TimesliceMetricSnapshot {
	private final List fAccumulators;
	private final AgentMetric[] fNewMetrics;
	private final AgentMetric[] fDeadMetrics;

	/**
	 * The list and arrays are kept as given, not copied.
	 */
	public TimesliceMetricSnapshot(List accumulators, AgentMetric[] newMetrics, AgentMetric[] deadMetrics) {
		fAccumulators = accumulators;
		fNewMetrics = newMetrics;
		fDeadMetrics = deadMetrics;
	}

	/** Enumeration of IDataAccumulator. */
	public Enumeration getAccumulators() {
		return Collections.enumeration(fAccumulators);
	}

	/**
	 * Empty when nothing changed; never null when built by the administrator.
	 */
	public AgentMetric[] getNewMetrics() {
		return fNewMetrics;
	}

	public AgentMetric[] getDeadMetrics() {
		return fDeadMetrics;
	}
}
