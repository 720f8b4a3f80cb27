/*
 * Allocates a concurrent invocation tracer only for SocketChannel calls that are not clamped,
 * whose channel has a SocketChannelMap entry accepted by the channel configuration, and whose
 * parameterized metric name can be formatted. Every other call gets null and is not traced.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.channels.SocketChannel;

/**
 * 
 * Concurrent invocation counter for methods on a Java SocketChannel that is mapped and required
 * by the channel configuration.
 */
public final class SocketConcurrentInvocationCounter extends ChannelConcurrentInvocationCounter
{
	public SocketConcurrentInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	public final ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		if (invocationData.isSocketClamped())
	    {
		  return null; // no tracer while the socket is clamped
	    }
		Object invocationObject = invocationData.getInvocationObject();
		if (invocationObject instanceof SocketChannel)
		{
			SocketChannel channel = (SocketChannel)invocationObject;
			if (SocketChannelMap.isRequired(channel, getAgent()))
			{
				// A null formatted name means parameterization failed; the call then falls through
				// to the final null without any assertion.
				String formattedName = formatParameterizedName (invocationData);
				if (formattedName != null)
				{
					return allocateTracer(invocationData, formattedName);
				}
			}
		}
		else
		{
			// Only a non-SocketChannel target is reported as an instrumentation error; an unmapped
			// or unrequired channel is rejected silently.
			Assertion.wilyAssert("Instrumentation error: invocation object not a SocketChannel");
		}

		return null;
	}
}
