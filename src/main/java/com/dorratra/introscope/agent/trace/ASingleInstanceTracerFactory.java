package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Factory that is its own and only tracer, shared by all invocations and threads: per-invocation
 * state must live in the InvocationData.
 */
public abstract class ASingleInstanceTracerFactory extends ABundledTracerFactory implements ITracer {

	public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	/**
	 * Final, so subclasses cannot hand out per-invocation tracers; every call shares this
	 * instance.
	 */
	public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
		return this;
	}

	/**
	 * Nothing to free, since the shared instance lives as long as the factory.
	 */
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}
}
