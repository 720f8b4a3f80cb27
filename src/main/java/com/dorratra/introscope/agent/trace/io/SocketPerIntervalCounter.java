package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * An SocketPerIntervalCounter is a ITracer (ITracerFactory) that supports socket connections, and that increments a per-interval counter for each socket connection.
 */
public abstract class SocketPerIntervalCounter extends ASocketCounter {

	/**
	 * Specifies whether this tracer operates in the context of an already executing tracer
	 */
	protected final ReentrancyLevel fReentrancyLevel;
	
	/**
	 * Creates the interval counter to update
	 */
	@Override
	protected abstract ILongIntervalCounterDataAccumulator createDataAccumulator (final InvocationData invocationData);
	
	/**
	 * Constructor.
	 * 
	 * @param agent is the agent within which this tracer operates
	 * @param probe is the probe which generated this tracer factory
	 */
	public SocketPerIntervalCounter(final IAgent agent, final AttributeListing parameters, final ProbeIdentification probe, final Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		// Reentrancy level is fixed at construction with kNone as the default.
		this.fReentrancyLevel = this.calculateReentrancyLevel(ReentrancyLevel.kNone);		
	}

	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(final String formattedResourceName) {
		return this.getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedResourceName);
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

	/**
	 * @see ITracerFactory
	 */
	public final void ITracerFactory_releaseTracer(final int tracerEntryId, final ITracer tracer) {
		/* nothing to do */
	}

	//****************************************************************************
	// ITracer interface
	
	/**
	 * @see ITracer
	 */
	public final void ITracer_startTrace(final int tracerEntryId, final InvocationData invocationData) {
		/* nothing to do */
	}
	
	/**
	 * Counts only invocations whose socket passed the required filter and did not throw.
	 */
	public void ITracer_finishTrace(final int tracerEntryId, final InvocationData invocationData) {
		if (invocationData.isSocketRequired() && !invocationData.hasInvocationThrownException() ) {
			Object obj = invocationData.getPartialSocketFormattedName();
			if(obj != null){
				// The partial formatted name is expected to always be a SocketFormatMetricsCache
				// here; another type would fail this cast.
				final SocketFormatMetricsCache cache = (SocketFormatMetricsCache)obj;
					// Slot 4 is lazily populated on first finish by getAccumulator before
					// counting.
					if(cache.getAccumulators(4) == null){
						this.getAccumulator(invocationData);
					}
					// increase the counter
					this.increaseCacheQuantity(cache);
			}
			else{
				// A required socket without a cache indicates mis-instrumentation; the invocation
				// is then not counted.
				Assertion.wilyAssert("Cache should not be null if socket is required!"
									+" Invocation is " + invocationData.getInvocationObject()
									+" and method is " + invocationData.getProbeInformation().getProbeIdentification().getRuntimeFullClassName() 
									+ ";" + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName() 
									+ invocationData.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
			}	
		}
	}
	
	protected abstract void increaseCacheQuantity(SocketFormatMetricsCache cache);
}
