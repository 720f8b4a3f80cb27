/*
 * Reports the same response-time metrics as ResponseTimer, but overrides the instance-name hook to
 * return the traced class's runtime full class name, so that name enters each metric path.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * This tracer class adds the package name to the metric path
 */
public final class ResponseTimerWithPackageName extends ResponseTimer
{
	public ResponseTimerWithPackageName(IAgent aAgent, AttributeListing args, ProbeIdentification probeIdentification, Object aSampleTracedObject)
	{
		super(aAgent, args, probeIdentification, aSampleTracedObject);
	}

	@Override
	protected String getInstanceName(int tracerIndex, InvocationData aInvocation)
	{
		return getProbeIdentification().getRuntimeFullClassName();
	}

}
