package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * A tracer that counts the number of times a method was entered.
 * A factory used to create tracers that count the number of times a method is entered.
 */
public final class MethodStartCounterPermanent extends ASingleMetricTracerFactory {
	// send this as a delta to the integer fluctuating counter
	private final int fDelta;

	/**
	 * Constructor. Creates a new delta based on the value for parameter "delta".
	 * @param agent Introscope agent.
	 * @param params the traceOptions from the config file.
	 * @param probeIdentification identification of the probe site.
	 * @param sampleTracedObject a sample of the traced object.
	 */
	public MethodStartCounterPermanent(IAgent agent, 
									   AttributeListing params, 
									   ProbeIdentification probeIdentification, 
									   Object sampleTracedObject) {
		// The base constructor runs first because getIntegerParameter reads the options it stores.
		super(agent, params, probeIdentification, sampleTracedObject);
		// A missing "delta" option gives 0, so each entry then adds nothing to the counter.
		fDelta = getIntegerParameter("delta", 0);
	}
	
	private final int getDelta() {
		return fDelta;
	}
	
	// uses an integer fluctuating counter as the data accumulator
	@Override
	protected final IDataAccumulator createDataAccumulator (String formattedMetricName) {
		// The accumulator is an integer fluctuating counter, which ITracer_startTrace relies on
		// when it casts.
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		// This factory always reports itself as active.
		return false;
	}
	
	/**
	 * Adds this.getDelta() to the integer fluctuating counter object.
	 */
	public final void ITracer_startTrace(int tracerIndex, InvocationData invocationData){
		// The count is taken on entry, so the snapshot is captured while pushing onto the blame
		// stack rather than while popping.
		BlameStackSnapshot snapshot = addToBlameStackIfEnabledAndReturnSnapshot(invocationData);
		// This cast holds only because createDataAccumulator returns an integer fluctuating
		// counter.
		final IIntegerFluctuatingCounterDataAccumulator counter = (IIntegerFluctuatingCounterDataAccumulator) getDataAccumulator(invocationData);
		counter.IIntegerFluctuatingCounterDataAccumulator_add(getDelta(), snapshot);
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData invocationData){
		// Only the blame stack entry is undone on exit; the counter is never decremented here.
		removeFromBlameStackIfEnabled(invocationData);
	}
}
