/*
 * Per interval counter limited to SocketChannel and ServerSocketChannel calls whose channel has a
 * SocketChannelMap entry with a resource name and passes the channel configuration. The instance
 * serves as its own tracer, and the metric name is formatted from each invocation when the
 * accumulator is created.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Per interval counter for methods on a Java SocketChannel or ServerSocketChannel that is mapped
 * to a resource name and required by the channel configuration.
 */
public final class SocketPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer
{
	public SocketPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	public final ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		Object instrumentedObject = invocationData.getInvocationObject();
		// Other invocation objects get null silently, with no instrumentation assertion, unlike
		// the socket-only tracers.
		if ((instrumentedObject instanceof SocketChannel) || (instrumentedObject instanceof ServerSocketChannel))
		{
			if (SocketChannelMap.isRequired(instrumentedObject, getAgent()))
			{
				if (SocketChannelMap.getResourceName(instrumentedObject) != null)
		        {
					return this;
		        }
			}
		}
		return null;
	}

	/**
	 * Unlike the connect counters, this does not re-check SocketChannelMap, because allocation has
	 * already required the mapping before any tracing happens.
	 */
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData)
	{
		String formattedName = formatParameterizedName (invocationData);
		if (formattedName != null)
		{
			return createDataAccumulator(formattedName);
		}
		else // parameterization failed - no metric required
		{
			return null;
		}
	}
}
