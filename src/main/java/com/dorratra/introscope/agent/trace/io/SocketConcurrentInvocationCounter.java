/*
 * Base for gauges of how many calls are in progress on a socket stream. startTrace raises and
 * finishTrace lowers a count in the invocation's partial-name cache through hooks that each
 * subclass supplies. Accumulators are integer fluctuating counters named by quickFormat at the
 * subclass's metric position. Both trace methods hand the cache to the hooks without a null check,
 * so a subclass's allocation decides when the tracer is handed out.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public abstract class SocketConcurrentInvocationCounter extends ASocketCounter implements ITracer {
	private final ReentrancyLevel fReentrancyLevel;

	public SocketConcurrentInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	/**
	 * A fluctuating counter fits a value that rises and falls with concurrent calls instead of
	 * summing per interval.
	 */
	protected final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String metricName) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * Each start must be matched by a finish on the same invocation, or the count stays raised.
	 */
	public final void ITracer_startTrace(int fieldIndex, InvocationData invocationData) {
		SocketFormatMetricsCache socketCache = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();

		// Subclasses choose which count in the cache this moves, readers or writers.
		increaseCacheQuantity(socketCache);
	}

	protected abstract void increaseCacheQuantity(SocketFormatMetricsCache socketCache);

	public final void ITracer_finishTrace(int fieldIndex, InvocationData invocationData) {
		SocketFormatMetricsCache socketCache = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();

		decreaseCacheQuantity(socketCache);
	}

	protected abstract void decreaseCacheQuantity(SocketFormatMetricsCache socketCache);

	public final void ITracerFactory_releaseTracer(int fieldIndex, ITracer tracer) {
	}

	/**
	 * Returns null when the name cannot be formatted, leaving no accumulator for the invocation.
	 */
	protected IDataAccumulator createDataAccumulator(InvocationData invocationData) {
		String metricName = quickFormat(invocationData, getMetricPosition());
		if (metricName != null) {
			return createDataAccumulator(metricName);
		}
		return null;
	}
}
