package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer factory bundled with its tracer: unless a subclass allocates its own tracers, the factory
 * itself is the tracer handed out for every invocation, and releasing it does nothing.
 */
public abstract class ABundledTracerFactory extends ATracerFactory {

	/** Version of the tracer protocol these factories need. */
	private static final int kTracerFactoryVersion = 1;

	public ABundledTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	/**
	 * Fixed at kTracerFactoryVersion for every bundled factory.
	 */
	public int ITracerFactory_getVersion() {
		return kTracerFactoryVersion;
	}

	/**
	 * The subclass must implement ITracer when it does not override this.
	 */
	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
		// Throws ClassCastException when the subclass does not implement ITracer.
		return (ITracer) this;
	}

	/**
	 * Nothing to release, because the factory itself is the tracer and is reused.
	 */
	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
	}
}
