package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.HashMap;

/**
 * Per-thread state for deep instrumentation; reset returns it to an unsampled, empty state.
 */
public class IntelligentInstrumentationThreadLocalObject
{
    public boolean fbIsSampled = false;     // indicates whether current thread should be deep instrumented or not
    public IStackElement fPrevStackObject = null;   // The previous stack element used in deep instrumented mode
    public long fStackObjectCounter = 0;    // counter for each stack object
    public boolean fbEntryPointPassed = false; // indicates whether the entry point is passed
    
    public boolean fbThreadCountEntryPointPassed = false;
    public IIntelligentInstrumentationStackElement fTopOfStackForTT = null;   //The top-of-stack for TT
    public HashMap   fTopTCDElements = null; //An hashmap to hold top-of-stack of TD elements for TC
   
	
	/**
	 * Only the sampling flag comes from the caller; every other field starts cleared.
	 */
	public IntelligentInstrumentationThreadLocalObject(boolean bTracingFlag)
    {
        fbIsSampled = bTracingFlag;
        fPrevStackObject = null;
        fStackObjectCounter = 0;
        fbEntryPointPassed = false;
        
        fTopOfStackForTT = null;  
        fbThreadCountEntryPointPassed = false;
        fTopTCDElements = new HashMap();  
    }

	public void reset() {
		
        fbIsSampled = false;
        fPrevStackObject = null;
        fStackObjectCounter = 0;
        fbEntryPointPassed = false;
        
        fTopOfStackForTT = null;  
        fbThreadCountEntryPointPassed = false;
        // The map is cleared in place rather than replaced, so its owner keeps the same instance
        // across resets.
        fTopTCDElements.clear();
		
	}
    
}
