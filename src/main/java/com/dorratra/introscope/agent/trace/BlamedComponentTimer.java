/*
 * Blame timer that supplies the metric labels for method invocation rate, average time in
 * milliseconds and concurrent invocations, with the timing left to ABlameTimer.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class BlamedComponentTimer extends ABlameTimer {
	
	public BlamedComponentTimer(IAgent tracer, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		// Concurrency tracing is off unless the five-argument constructor is used.
		this(tracer, tracerParameters, probeIdentification, sampleTracedObject, false);
	}

	public BlamedComponentTimer(IAgent tracer, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject,
			boolean traceConcurrency) {
		super(tracer, tracerParameters, probeIdentification, sampleTracedObject, traceConcurrency);

	}

	protected final String getRateString() {
		return "Method Invocations Per Second";
	}
	
	protected final String getAverageString() {
		return "Average Method Invocation Time (ms)";
	}
	
	protected final String getCountString() {
		return "Concurrent Method Invocations";
	}
    
}
