/*
 * Agent-side entry point that ties the transaction trace filter and the error snapshot filter to
 * the agent. The static initializer creates the singletons and, if an agent is already available,
 * registers this filter as an event listener and initializes both sub-filters. Each noticed trace
 * is routed by its "Trace Type" parameter to one sub-filter's counter, and the throttle and limit
 * getters simply delegate to the sub-filter that owns them.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public class HighPerformanceIntelligentFilter implements IIntelligentInstrumentationFilter {
	private static volatile IAgent fAgent = null;
	private static HighPerformanceIntelligentFilter fFilter = null;
	private static HighPerformanceIntelligentTransactionTraceFilter fTransactionTraceFilter = null;
	private static HighPerformanceIntelligentErrorSnapshotFilter fErrorTraceFilter = null;
	private static boolean fInitialized = false; 
	
	static {
		// If AgentShim throws AgentNotAvailableException, the exception is swallowed and
		// everything stays uninitialized; initialize can be called later once the agent exists.
		try {
			fFilter = new HighPerformanceIntelligentFilter();
			fTransactionTraceFilter = HighPerformanceIntelligentTransactionTraceFilter.getInstance();
			fErrorTraceFilter = HighPerformanceIntelligentErrorSnapshotFilter.getInstance();
			fAgent = AgentShim.getAgent();
			if (fAgent != null) {
				initialize();
			}
		} catch (AgentNotAvailableException e) {
		}
	}
	
    private HighPerformanceIntelligentFilter() {       
    }
    
    public static boolean isInitialized() {
        return fInitialized;
    }
    
    /**
     * Does nothing when already initialized or when no agent can be obtained, so it is safe to
     * call repeatedly until an agent appears.
     */
    public static void initialize() {
        if (fInitialized) {
            return;
        }
        IAgent agent = getAgent();
        if (agent != null) {
            agent.addEventListener(fFilter);
            fTransactionTraceFilter.initialize(agent);
            fErrorTraceFilter.initialize(agent);
            fInitialized = true;
        }
    }
    
    public static HighPerformanceIntelligentFilter getInstance() {
        return fFilter;
    }
    
    /**
     * "Normal" and "Sampled" traces feed the transaction counter and "ErrorSnapshot" feeds the
     * error counter; any other type is ignored. Both receive the component count from "Total
     * Methods".
     */
    public void noticeEvent(TransactionComponentData root)
    {
    	IAgent agent = getAgent();        
        String eventType = root.getParameterValue("Trace Type");
        if ( eventType.equals("Normal") || 
        	 eventType.equals("Sampled") ) {
        	fTransactionTraceFilter.updateTransactionCounter(agent, root, getTotalComponentsFromTCD(root));
        } 
        else if (eventType.equals("ErrorSnapshot") ) {
        	fErrorTraceFilter.updateErrorCounter(agent, root, getTotalComponentsFromTCD(root));
        }
    }
    
    public int getTransactionTraceThrottleState() {
    	return fTransactionTraceFilter.getTransactionTraceThrottleState();    	
    }
    
    public int getSingleTransactionTraceComponentsMax() {
        return fTransactionTraceFilter.getSingleTransactionTraceComponentsMax();
    }
    
    public int getTransactionTraceMaxDepth() {
    	return fTransactionTraceFilter.getMaxTransactionDepth();
    }

	public int getTransactionResponseThresholdFactor() {
		return fTransactionTraceFilter.getTransactionResponseThresholdFactor();
	}
    
    public int getErrorSnapshotThrottleState() {
    	return fErrorTraceFilter.getErrorSnapshotThrottleState();    	
    }
    
    public int getSingleErrorSnapshotComponentsMax() {
        return fErrorTraceFilter.getSingleErrorSnapshotComponentsMax();
    }
    
    /**
     * Looks the agent up lazily and caches it in the volatile field. Any exception from the lookup
     * is swallowed, so callers must handle a null result.
     */
    public static IAgent getAgent() {
    	try {
			if (fAgent == null) {
				fAgent = AgentShim.getAgent();
			}
		} catch (Exception e) {
		}
        return fAgent;
    }
    
    public static void logMessageDebug(String errorMessage, Throwable throwable) {
    	IAgent agent = getAgent();
 		if ( agent != null && agent.IAgent_getModuleFeedback().isDebugEnabled() ) {
 			agent.IAgent_getModuleFeedback().debug(errorMessage);
 		}
    }
    
   /**
    * Defaults to 1 when "Total Methods" is missing, blank or not a number. The trim only guards
    * the emptiness test and parseInt receives the raw string, so "42" gives 42 but " 42" falls
    * back to 1.
    */
   public static int getTotalComponentsFromTCD(TransactionComponentData root) {    
		String totalComponentsStr = root.getParameterValue("Total Methods");
		int totalComponents = 1;
		if ( totalComponentsStr != null && totalComponentsStr.trim().length() != 0) {
			try {
				totalComponents = Integer.parseInt(totalComponentsStr);
			} catch (NumberFormatException ex) {
				logMessageDebug("getTotalComponentsFromTCD() cannot find total Components. totalComponentsStr: " + totalComponentsStr, ex);
			}
		}
		return totalComponents;
	}
}
