/*
 * Base for socket clamp tracers, where one object is both the tracer factory and the tracer it
 * hands out. Each allocation runs the subclass's decideOnClamp on the invocation data and returns
 * this same instance, so there is no per-call tracer state and release has nothing to free. The
 * start and finish hooks are empty here. Subclasses whose decision depends on the call's outcome
 * override ITracer_finishTrace and leave decideOnClamp empty. The factory reports reentrancy level
 * kNone and never reports itself shut off.
 */
package com.dorratra.introscope.agent.trace.io.clamp;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.io.IAgentClampManager;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASocketClampManager extends ABundledTracerFactory implements ITracer, IAgentClampManager {

	/**
	 * Logged by subclasses when a cast of the invocation object or argument fails, meaning the
	 * tracer is attached to a method whose types it does not expect.
	 */
	protected static String kIncorrectTracerMappingErrorMsg = "Incorrect tracer mapping"; 

	public ASocketClampManager(IAgent agent, AttributeListing parameters, ProbeIdentification probe, 
								Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// NO-OP
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// NO-OP
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_allocateTracer(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
		// The decision is made at allocation, before the traced method runs. The returned tracer
		// is this shared instance, so it must not keep per-call fields.
		decideOnClamp(data);
		return this;
	}
	
	/**
	 * Called once per allocation with the intercepted invocation. It may mark the invocation
	 * clamped through setSocketClamp.
	 */
	protected abstract void decideOnClamp(InvocationData data);
	

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_releaseTracer(int, com.dorratra.introscope.agent.trace.ITracer)
	 */
	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
		// NO-OP
	}
	

}
