package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.SocketChannel;

/**
 * 
 * Method result rate tracer for methods on a Java SocketChannel that is mapped to a resource name
 * and required by the channel configuration.
 */
public final class SocketMethodResultRateTracer extends ChannelMethodResultRateTracer implements ITracer
{

	public SocketMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	/**
	 * Returns null when the name cannot be formatted, so no rate is recorded for that call.
	 */
	protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData invocationData)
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
	
	/**
	 * Requires the channel to be mapped with a resource name and required by the configuration;
	 * otherwise no tracer is allocated.
	 */
	public final ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		if (invocationData.isSocketClamped())
	    {
		  return null; // no tracer while the socket is clamped
	    }
		Object instrumentedObject = invocationData.getInvocationObject();
		if ((instrumentedObject instanceof SocketChannel))
		{
			SocketChannel channel = (SocketChannel)instrumentedObject;
			if (SocketChannelMap.isRequired(channel, getAgent()))
			{
				// Unmapped channels already fail isRequired, so this only guards against an entry
				// with a null name.
				if (SocketChannelMap.getResourceName(channel) != null)
		        {
					return this;
		        }
			}
		}
		return null;
  }
}
