package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counts invocations that exceed a threshold in time and records the count on a per interval basis.
 * A factory used to create tracers that count method invocations that exceed a threshold in time. The counts are 
 * recorded on a per interval basis.
 */
public final class OverThresholdPerIntervalCounter extends ASingleMetricTracerFactory {
	private final int fThresholdInMillis;

	public OverThresholdPerIntervalCounter (IAgent agent, 
											final AttributeListing tracerOptions, 
											ProbeIdentification probeIdentification, 
											Object sampleTracedObject) {
		super(agent, tracerOptions, probeIdentification, sampleTracedObject);
		// A missing "threshold" option gives -1, so every invocation with a non-negative elapsed
		// time counts.
		fThresholdInMillis = getIntegerParameter("threshold", -1 );
	}

	public final void ITracer_startTrace(final int tracerIndex, 
										 final InvocationData invocationData) {
		// The start time must be stored here because ITracer_finishTrace measures the elapsed time
		// from it.
		invocationData.storeWallClockStartTime();
		addToBlameStackIfEnabled(invocationData);
    }
	
	// uses a long interval counter as the data accumulator
	@Override
	protected final IDataAccumulator createDataAccumulator (final String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}

	public final void ITracer_finishTrace(final int tracerIndex, 
										  final InvocationData invocationData) {
		// remove from the blame stack and obtain its snapshot
		final BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
		
		// The comparison is strict: with a threshold of 100, a call taking exactly 100 ms is not
		// counted.
		if (invocationData.getWallClockElapsedTimeAsInt() > fThresholdInMillis) {
			ILongIntervalCounterDataAccumulator count = (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);
			if (!count.IDataAccumulator_isShutOff()) {
				// Each slow invocation adds one incident to the current interval.
				count.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
			}
		}
	}
}
