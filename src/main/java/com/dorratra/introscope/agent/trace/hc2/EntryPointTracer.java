/*
 * Registers the probed method as an identified entry point with the intelligent-instrumentation
 * helper when the tracer is built. It then shuts the tracer off once it has been marked bad, or
 * while tracing is on for the thread's virtual stack.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.util.properties.AttributeListing;

import java.util.concurrent.atomic.AtomicBoolean;

public class EntryPointTracer extends BlamePointTracer
{
	private AtomicBoolean fIsBadEntryPoint = new AtomicBoolean (false);
	
	public EntryPointTracer (final IAgent agent, final AttributeListing params, final ProbeIdentification identification, Object sampleObject)
	{
		super (agent, params, identification, sampleObject);
		
		String fullClassName = identification.getProbeClassName ();
		String methodName = identification.getProbeMethodName ();
		String methodDesc = identification.getProbeMethodDescriptor ();
		
		IIntelligentInstrumentationTracerHelper helper = HighPerformanceIntelligenceStackElement.getHelper ();
		// Without a helper, no entry-point state is recorded.
		if (helper != null)
			helper.setEntryPointStateForMethod (fullClassName, methodName, methodDesc, FrontendCandidate.FrontEndCandidateState.IDENTIFIED.name ());
	}
	
	public boolean ITracerFactory_isShutoff ()
	{
		if (fIsBadEntryPoint.get ())
			return true;
		else
		{
			HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal (); // retrieve the virtual stack before checking whether tracing is on
		
			// Returning true here means an active trace on this thread suppresses this entry
			// point.
			if (HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.isTracingOn ())
				return true;
			else
				return false;
		}
	}

	/**
	 * Returns true only for the call that flips the flag; later calls return false, and the tracer
	 * stays shut off from then on.
	 */
	public boolean setBadEntryPoint ()
	{
		return fIsBadEntryPoint.compareAndSet (false, true);
	}
}
