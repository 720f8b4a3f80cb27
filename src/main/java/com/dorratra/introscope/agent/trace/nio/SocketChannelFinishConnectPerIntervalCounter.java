/*
 * Counts, per interval, the calls on a SocketChannel that finish normally with a true result. The
 * factory hands itself out as the tracer for every call, so all filtering happens in
 * ITracer_finishTrace: clamped calls, thrown exceptions and missing or false results are skipped.
 * createDataAccumulator then drops channels that SocketChannelMap does not hold or that the
 * channel configuration does not require.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.SocketChannel;

public class SocketChannelFinishConnectPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer
{
	public SocketChannelFinishConnectPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	/**
	 * Returns null, so nothing is counted, unless the channel already has a SocketChannelMap entry
	 * that passes the configuration check and the parameterized metric name can be formatted.
	 */
	protected ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData)
	{
		Object invocationObject = invocationData.getInvocationObject();
		SocketChannel channel = (SocketChannel)invocationObject;
		if (SocketChannelMap.isRequired(channel, getAgent()))
		{
			String formattedName = formatParameterizedName (invocationData);
			if (formattedName != null)
			{
				return createDataAccumulator(formattedName);
			}
			else
			{ // parameterization failed - no metric required
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * No per-call state is kept, so the same instance serves every invocation and the clamp check
	 * is left to finish.
	 */
	public ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		return this;
	}

	public void ITracer_finishTrace(int probeIndex, InvocationData invocationData)
	{
		if (invocationData.isSocketClamped())
		{
	      return;
		}
		if (!invocationData.hasInvocationThrownException())
		{
			if (invocationData.hasMethodResultAvailable())
			{
				Object methodReturnValue = invocationData.getInvocationReturnValueAsObject();
				boolean b = (Boolean)methodReturnValue;
				if (b) // only tally successful connections
				{
			        ILongIntervalCounterDataAccumulator count = createDataAccumulator(invocationData);
					// The accumulator is resolved for each call because the metric name is
					// formatted from the invocation; a shut-off accumulator takes no increments.
					if (count != null && !count.IDataAccumulator_isShutOff())
					{
						count.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
				}
			}
		}
	}
}
