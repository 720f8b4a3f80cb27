package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counts the number of invocations that pass the result filter and records the count on a 
 * per interval basis.
 * A factory used to create tracers that count the number of invocations that pass the result
 * filter. The count is recorded on a per interval basis.
 */
public class PerIntervalCounter  extends ASingleMetricTracerFactory {
	
	public PerIntervalCounter (IAgent agent, 
							   final AttributeListing cfgTokens, 
							   ProbeIdentification probeIdentification, 
							   Object sampleTracedObject) {
		super(agent, cfgTokens, probeIdentification, sampleTracedObject);
	}

	public void ITracer_startTrace(final int tracerIndex, 
								   final InvocationData invocationData) {
		// Blame stack bookkeeping happens on entry; counting waits until exit, when the result is
		// known.
		addToBlameStackIfEnabled(invocationData);
	}
	
	// uses a long interval counter as the data accumulator
	@Override
	protected final IDataAccumulator createDataAccumulator (final String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
	}

	public void ITracer_finishTrace(final int tracerIndex, 
			final InvocationData invocationData) {
		// remove from the blame stack and obtain its snapshot
		final BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
		
		// The filter is checked after the pop, so the blame stack stays balanced even when the
		// invocation is not counted.
		if (invocationPassesResultFilter(invocationData)) {
			ILongIntervalCounterDataAccumulator count = (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);
			if (!count.IDataAccumulator_isShutOff()) {
				count.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
			}
		}
	}
}
