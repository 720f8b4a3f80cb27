/*
 * Concurrent invocation counter that allocates no tracer for calls whose invocation data is marked
 * socket-clamped, and otherwise defers entirely to ConcurrentInvocationCounter.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class SocketClampAwareConcurrentInvocationCounter extends ConcurrentInvocationCounter
{
	public SocketClampAwareConcurrentInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	public ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		// The check runs before the superclass allocates anything, so a clamped call reaches
		// neither its start nor its finish handling.
		if (invocationData.isSocketClamped())
	    {
		  return null; // no tracer while the socket is clamped
	    }
		return super.ITracerFactory_allocateTracer(probeIndex, invocationData);
	}
}
