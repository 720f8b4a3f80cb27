package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Calculates the average time per invocation of a method.
 * A factory used to create tracers that calculate the average time per invocation of a method.
 */
public final class MethodTimer extends  ASingleMetricTracerFactory {

	/**
	 * Constructor.
	 * @param agent Introscope agent.
	 * @param cfgTokens the traceOptions from the config file.
	 * @param probeIdentification identification of the probe site.
	 * @param sampleTracedObject a sample of the traced object.
	 */
	public MethodTimer (IAgent agent, 
						AttributeListing cfgTokens, 
						ProbeIdentification probeIdentification, 
						Object sampleTracedObject) {
		// This timer has no options of its own; all configuration is handled by the base factory.
		super (agent, cfgTokens, probeIdentification, sampleTracedObject);
	}

	/**
	 * Records the time of entry to the traced method.
	 */
	public void ITracer_startTrace (int tracerIndex, InvocationData invocationData) {
		// record the time this method was invoked
		invocationData.storeWallClockStartTime();
		// The start time is stored before the blame stack push, so the measured span includes the
		// push.
		addToBlameStackIfEnabled(invocationData);
	}

	// we create an IntegerAverageDataAccumulator, hence we safely cast in the process of extracting the created data accumulator - below
	@Override
	protected final IDataAccumulator createDataAccumulator(final String formattedMetricName){
		// The accumulator is an integer average, which ITracer_finishTrace relies on when it
		// casts.
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
	}

	/**
	 * Calculates the time elapsed since the method was entered.
	 */
	public void ITracer_finishTrace (int tracerIndex, InvocationData invocationData) {
		// remove from the blame stack and obtain its snapshot
		final BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);

		// record the elapsed time for this method to the average integer metric
		final IIntegerAverageDataAccumulator averageMethodTimer = (IIntegerAverageDataAccumulator) getDataAccumulator(invocationData); 
		// Shut-off accumulators skip recording, but the blame stack entry has already been removed
		// above, so it stays balanced.
		if (!averageMethodTimer.IDataAccumulator_isShutOff()) {
			// The elapsed time is measured from the time stored in ITracer_startTrace, so that
			// call must come first on the same InvocationData.
			averageMethodTimer.IIntegerAggregatingDataAccumulator_recordDataPoint(invocationData.getWallClockElapsedTimeAsInt(), 
																				  blameStackSnapshot);
		}
	}
}
