package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * ConditionalBlamePointTracer is dependent on the ConditionalAnchorTracer class
 * 
 */
public class ConditionalBlamePointTracer extends BlamePointTracer {
	
	private boolean fIsConditional = false; // by default we are a blame point tracer
	
	public ConditionalBlamePointTracer(IAgent agent, 
			AttributeListing parameters,
			ProbeIdentification probeIdentifier, 
			Object traceMethod) {
		super(agent, parameters, probeIdentifier, traceMethod);
		String callingClassParameter = getParameter("callingClass");
	    String callingMethodParameter = getParameter("callingMethod");
	    // The tracer becomes conditional only when both parameters are present. If either is
	    // missing, it behaves as a plain BlamePointTracer.
	    if(callingClassParameter!=null && callingMethodParameter!=null) {
	    	fIsConditional = true;
	    }
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		
		if(!fIsConditional) {
			super.ITracer_startTrace(tracerIndex, data);
		} else {
			// is the calling method being the anchor still in scope?
			// if it is then simply instrument as we have valid dynamic information
			// about the scope within which we want instrumentation to be active
			
			String callingClassParameter = getParameter("callingClass");
		    String callingMethodParameter = getParameter("callingMethod");
		    
			// Tracing starts only while the named anchor is present in this thread's anchor map.
			if(ConditionalAnchorTracer.existsAnchor(callingClassParameter, callingMethodParameter)) {
				super.ITracer_startTrace(tracerIndex, data);
			}
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
		if(!fIsConditional) {
			super.ITracer_finishTrace(tracerIndex, data);
		} else {
		
			// is the calling method being the anchor still in scope?
			// if it is then simply instrument as we have valid dynamic information
			// about the scope within which we want instrumentation to be active
			
			String callingClassParameter = getParameter("callingClass");
		    String callingMethodParameter = getParameter("callingMethod");
		    
			// The anchor is tested again at finish rather than remembered from start, so the
			// outcome depends on the map state at that moment.
			if(ConditionalAnchorTracer.existsAnchor(callingClassParameter, callingMethodParameter)) {
				super.ITracer_finishTrace(tracerIndex, data);
			}
		}
	}

}
