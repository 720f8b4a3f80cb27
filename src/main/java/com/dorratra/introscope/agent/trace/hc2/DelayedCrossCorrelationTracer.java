/*
 * Does all of its work at trace start through submitForLateCrossCorrelationNotification on the
 * invocation data, while finishTrace stays empty. It never reports itself shut off and uses
 * reentrancy level kNone.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * A tracer that submits the traced invocation for late cross-correlation notification when the trace starts.
 */
public class DelayedCrossCorrelationTracer extends ASingleInstanceTracerFactory
{
	public DelayedCrossCorrelationTracer (IAgent from, AttributeListing params, ProbeIdentification identification, Object sampleObject)
	{
		super (from, params, identification, sampleObject);
	}	

	/**
	 * Nothing needs undoing here, because the submission made at start is the tracer's only
	 * effect.
	 */
	public void ITracer_finishTrace (int traceIndex, InvocationData data)
	{
		
	}

	public void ITracer_startTrace (int traceIndex, InvocationData data)
	{
		data.submitForLateCrossCorrelationNotification ();
	}	
		
	public boolean ITracerFactory_isShutoff ()
	{
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
	{
		return ReentrancyLevel.kNone;
	}	
}
