package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * A tracer to disable probing code included in certain Servlet API 
 * instrumentation. 
 */
public class ServletTracingDisablingTracer extends ASingleInstanceTracerFactory {
	
	/**
	 * Constructor
	 * 
	 * @param agent
	 * @param parameters
	 * @param probe
	 * @param sampleTracedObject
	 */
	public ServletTracingDisablingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Turns off servlet tracing for code called below this probe, so nested servlet
		// instrumentation records nothing while it runs.
		VirtualStack.getTransactionCache().disableDownstreamServletTracing();
	}
	
	/**
	 * @see com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory#ITracer_finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Turns servlet tracing back on when this invocation ends; it must pair with the start
		// call, or servlet tracing stays off for the rest of the transaction.
		VirtualStack.getTransactionCache().enableDownstreamServletTracing();
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 * 
	 * We need to be called every time, no matter how re-entrant we are.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// With no reentrancy filtering, every nested entry and exit reaches the start and finish
		// hooks.
		return ReentrancyLevel.kNone;
	}

	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public  boolean ITracerFactory_isShutoff() {
		return false;
	}

}
