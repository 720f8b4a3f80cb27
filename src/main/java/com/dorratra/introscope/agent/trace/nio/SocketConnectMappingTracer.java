/*
 * Records a SocketChannel in SocketChannelMap as a client connection once the call returns true,
 * keyed to the probe's name parameter and the InetSocketAddress passed as the first argument. The
 * instance is both factory and tracer: allocation filters out non-SocketChannel targets, calls
 * made while a selector is opening, and non-InetSocketAddress arguments, and finish does the
 * store. The stored entry is what lets SocketChannelMap.isRequired, and through it the socket
 * counters and tracers, accept this channel later.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * After a successful connect, maps the Java SocketChannel to the tracer's name parameter and the
 * remote InetSocketAddress passed as the first argument, as a client connection.
 */

public final class SocketConnectMappingTracer extends ABundledTracerFactory implements ITracer
{
	/**
	 * Computed once in the constructor, defaulting to kNone, and returned unchanged to the agent
	 * for every allocation.
	 */
	final private ReentrancyLevel fReentrancyLevel;
	
	public SocketConnectMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
		fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	}

	public final ITracer ITracerFactory_allocateTracer(int probeIndex, InvocationData invocationData)
	{
		Object instrumentedObject = invocationData.getInvocationObject();
		if ((instrumentedObject instanceof SocketChannel))
		{
			// Connects issued while a selector is opening are never mapped, so those channels
			// never become required.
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

	/**
	 * Nothing happens at start; the mapping depends on the return value, which is only available
	 * at finish.
	 */
	public final void ITracer_startTrace(int probeIndex, InvocationData invocationData)
	{
	}

	public final void ITracer_finishTrace(int probeIndex, InvocationData invocationData)
	{
		if (invocationData.isSocketClamped())
		{
			return;
		}
		// A thrown exception or a false result, such as a non-blocking connect that is still
		// pending, leaves the channel unmapped.
		if (!invocationData.hasInvocationThrownException() && invocationData.hasMethodResultAvailable())
		{
			Object methodReturnValue = invocationData.getInvocationReturnValueAsObject();
			boolean b = ((Boolean)methodReturnValue).booleanValue();
			if (b)
			{
				InetSocketAddress remoteSocketAddress = (InetSocketAddress)invocationData.getInvocationParameterAsObject(0);
				// The cast to InetSocketAddress is safe because allocation already checked the
				// first argument; a null name parameter makes put store nothing.
				SocketChannelMap.put((SocketChannel)invocationData.getInvocationObject(), getNameParameter(), remoteSocketAddress, true);
			}
		}
	}

	/**
	 * Nothing to release, since the allocated tracer is this shared instance.
	 */
	public final void ITracerFactory_releaseTracer(int probeIndex, ITracer tracer)
	{
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}


}
