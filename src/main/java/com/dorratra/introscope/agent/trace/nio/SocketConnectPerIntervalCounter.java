/*
 * Counts, per interval, the SocketChannel calls that return true, after the same allocation filter
 * as the connect mapping tracer: a SocketChannel target, no selector open in progress, and an
 * InetSocketAddress first argument. At finish, clamped calls, exceptions and false results are
 * skipped, and the accumulator is looked up for each call. Counting happens only when
 * SocketChannelMap already holds the channel and the configuration requires it, so the channel
 * must have been mapped before this finish runs.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Counts per interval the successful connects of a Java SocketChannel whose first argument is an
 * InetSocketAddress, for channels that are mapped and required by the channel configuration.
 */
public final class SocketConnectPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer
{
	public SocketConnectPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	public final ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		Object instrumentedObject = invocationData.getInvocationObject();
		if ((instrumentedObject instanceof SocketChannel))
		{
			// Uses the same selector-open test as SocketConnectMappingTracer.
			if (SelectorOpenWatcher.isInSelectorOpen())
			{
				return null;
			}
			Object methodParameter = invocationData.getInvocationParameterAsObject(0);
			if ((methodParameter instanceof InetSocketAddress))
			{
				return this;
			}
			Assertion.wilyAssert("Instrumentation error: method parameter is not an InetSocketAddress");
			return null;
		}
		Assertion.wilyAssert("Instrumentation error: instrumented object is not a SocketChannel");
		return null;
	}

	public final void ITracer_finishTrace(int probeIndex, InvocationData invocationData)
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
			        // If the channel has not been stored in SocketChannelMap yet, isRequired
			        // returns false and this successful call goes uncounted.
			        ILongIntervalCounterDataAccumulator count = createDataAccumulator(invocationData);
					if (count != null && !count.IDataAccumulator_isShutOff())
					{
						count.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
				}
			}
		}
	}

	/**
	 * Null means no metric for this call: the channel is unmapped, rejected by the configuration,
	 * or its name could not be formatted, so callers must check for null before incrementing.
	 */
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData)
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
			else // parameterization failed - no metric required
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
}
