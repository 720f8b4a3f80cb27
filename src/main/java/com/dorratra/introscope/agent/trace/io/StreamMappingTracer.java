package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.Socket;

/**
 * Stateless tracer that is its own tracer instance, linking a socket's returned stream to that
 * socket.
 */
public final class StreamMappingTracer extends ABundledTracerFactory implements ITracer {

	/**
	 * Specifies whether this tracer operates in the context of an already executing tracer
	 */
	private final ReentrancyLevel fReentrancyLevel;
	
	
	/**
	 * Constructor.
	 * 
	 * @param agent is the agent within which this tracer operates
	 * @param parameters provides supplementary instrumentation parameters
	 * @param probe is the probe which generated this tracer factory
	 */
	public StreamMappingTracer(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject){
		super(agent, parameters, probe, sampleTracedObject);
		this.fReentrancyLevel = this.calculateReentrancyLevel(ReentrancyLevel.kNone);
	}
	
	
	//****************************************************************************
	// ITracerFactory interface
	
	/**
	 * @see ITracerFactory
	 */
	public final ITracer ITracerFactory_allocateTracer(final int tracerEntryId, final InvocationData invocationData) {
		Object invocationObject = invocationData.getInvocationObject();
		if (!(invocationObject instanceof Socket)) {
			// Asserts but still returns the tracer, so finishTrace's Socket cast would fail for a
			// non-Socket object.
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a Socket");
		}
		
		return this;
	}

	/**
	 * @see ITracerFactory
	 */
	public final void ITracerFactory_releaseTracer(final int tracerEntryId, final ITracer tracer) {
		/* nothing to do */
	}

	/**
	 * @see ITracerFactory
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return this.fReentrancyLevel;
	}

	/**
	 * @see ITracerFactory
	 */
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}

	
	//****************************************************************************
	// ITracer interface
	
	/**
	 * @see ITracer
	 */
	public final void ITracer_startTrace(final int tracerEntryId, final InvocationData invocationData) {
		/* nothing to do in this case */
	}

	public final void ITracer_finishTrace(final int tracerEntryId, final InvocationData invocationData) {
		// Only successful calls are mapped, so a thrown exception leaves no entry for a missing
		// return value.
		if (!invocationData.hasInvocationThrownException()) {
			// Key is the returned stream object and value is the socket that produced it.
			StreamMap.put(invocationData.getInvocationReturnValueAsObject(), (Socket)invocationData.getInvocationObject());
		}
	}
}
