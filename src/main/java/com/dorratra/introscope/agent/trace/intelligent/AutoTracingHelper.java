/*
 * Marks, tests and clears autotracing on transactions, and installs elapsed-time autotracing
 * thresholds. Marking creates or reuses an AutoTracingCollectStatus on an InvocationData and adds
 * a reason and key to it, while checking reads the status from the transaction cache that
 * VirtualStack returns and asks shouldTrace. Checking and marking do nothing unless
 * sAutoTracingEnabled is set. Trigger arrays are rebuilt, optionally prefixed with a controlling
 * key, and passed to the WilyTransactionStructure singleton. Cross-process methods read and write
 * an IsAutoTraced parameter that holds the "1"/"0" constants.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Holds helper method for AutoTracing_and marks transactions 
 * as candidates for auto tracing internally
 *
 * 
 */
public class AutoTracingHelper 
{
	/**
	 * AutoTracingEnabledProperty.set writes this field, and until it does every check returns
	 * false and every mark is dropped.
	 */
	public static boolean					sAutoTracingEnabled = false;
	
	public static boolean checkForAutoTracing() {
		if(!sAutoTracingEnabled) {
			return false;
		}
				
		boolean lIsAutoTraceMarked = checkLocalAutoTraceTrigger();
		if(lIsAutoTraceMarked) return true;	
				
		return false;
	}
	
    public static void markForAutoTracingInternal(InvocationData anID, String aReason, String aKey) 
	{
		if(!sAutoTracingEnabled) {
			return;
		}
		markForLocalAutoTraceTrigger(anID, aReason, aKey);			
    } 
	
        /**
         * Clearing does not test sAutoTracingEnabled, so statuses can still be cleared after
         * autotracing is switched off.
         */
        public static void clearAutoTracingInternal(InvocationData anID) 
	{
		clearLocalAutoTraceTrigger(anID);			
    }
        
	// Utility methods for checking/marking auto tracing
	
	private static boolean checkLocalAutoTraceTrigger() 
	{
		// A null status means nothing has marked the cached transaction yet, and it reads as not
		// traced.
		AutoTracingCollectStatus lCollectStatus = VirtualStack.getTransactionCache().getAutoTracingCollectStatus();
		if (lCollectStatus != null) {			
			if(lCollectStatus.shouldTrace())
				return true;
		}						
		return false;
	}
	
	
	// auto-tracing support for DeepTrace cross-process
	private static boolean checkAndPropagateCrossProcessAutoTraceTrigger()
	{		
		SharedCrossProcessData data = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
		if(data != null)
		{
			// Only the exact string "1" counts: a missing parameter, or any other value including
			// "0", returns false without touching the status.
			String lAutoTracedValue = data.getStringParamIn("IsAutoTraced");
			if(lAutoTracedValue == null)
				return false;
			
			if(lAutoTracedValue.equals(AutoTracingConstants.kIsAutoTraced))
			{
				// create a status to mark the transaction
				AutoTracingCollectStatus lStatus = VirtualStack.getTransactionCache().getAutoTracingCollectStatus();

				// The status is created lazily and stored back in the cache, so later checks see
				// the cross-process criterion.
				if(lStatus == null) {
					lStatus = new AutoTracingCollectStatus();
					VirtualStack.getTransactionCache().setAutoTracingCollectStatus(lStatus);
				}
				lStatus.addTraceComponent(AutoTracingConstants.kCrossProcessCriterionKey);
			
				return true;
			}
		}
		return false;
	}
	
	
	private static void markForLocalAutoTraceTrigger(InvocationData anID, String aReason, String aKey) 
	{
		// The status is created once per InvocationData and reused afterwards, so repeated marks
		// all go to the same object.
		AutoTracingCollectStatus lStatus = anID.getAutoTracingCollectStatus();
		
		if(lStatus == null) {
			lStatus = new AutoTracingCollectStatus();
			anID.setAutoTracingCollectStatus(lStatus);
		}
		lStatus.addTraceComponent(aReason, aKey);
	}
	

	// auto-tracing support for deeptrace cross-process
	private static void markForCrossProcessAutoTraceTrigger(InvocationData anID)
	{
		SharedCrossProcessData data =anID.getSharedCrossProcessData();
		
		if(data == null){
			anID.ensureCrossProcessCache();
			data = anID.getSharedCrossProcessData();
		}
			
        data.addParamOut("IsAutoTraced", AutoTracingConstants.kIsAutoTraced);		
	}
	
	private static void clearLocalAutoTraceTrigger(InvocationData anID) 
	{
		// A missing status leaves nothing to clear, and an existing one is cleared in place rather
		// than removed, so the InvocationData keeps it.
		AutoTracingCollectStatus lStatus = anID.getAutoTracingCollectStatus();
		if(lStatus != null)
			lStatus.clear();
	}
	
	// auto-tracing support for deeptrace cross-process
        private static void clearCrossProcessAutoTraceTrigger(InvocationData anID)
	{
	    SharedCrossProcessData data =anID.getSharedCrossProcessData();
	    
	    String autoTracedString = data.getStringParamOut("IsAutoTraced");
	    // The flag is overwritten with "0" only when an outgoing value was already set, so data
	    // that was never marked gains no parameter.
	    if(autoTracedString != null)
	       	data.addParamOut("IsAutoTraced", AutoTracingConstants.kIsNotAutoTraced);
	}
	
	
	/**
	 * Returns false and installs nothing when the array is empty or its first element is not an
	 * AgentMetricThresholdTrigger; otherwise it returns what WilyTransactionStructure reports.
	 */
	public static boolean setAutoTracingTriggers(IAutoTracingTrigger[] theTraceTriggers, String theControllingKey) 
	{
		// Passing empty array should do nothing
		if(theTraceTriggers.length < 1)
			return false;
		
		// Required to do an instanceof check on trigger array
		if (theTraceTriggers[0] instanceof AgentMetricThresholdTrigger) 
		{
			
			AgentMetricThresholdTrigger[] lTraceTriggers = new AgentMetricThresholdTrigger[theTraceTriggers.length];
			AgentMetricThresholdTrigger lTraceTrigger = null;

			for(int i = 0; i < theTraceTriggers.length; i++)
			{
				// Entries of any other type are skipped, which leaves their slot in lTraceTriggers
				// null in the array that is passed on.
				if(theTraceTriggers[i] instanceof AgentMetricThresholdTrigger)
					lTraceTrigger = (AgentMetricThresholdTrigger)theTraceTriggers[i];
				else
					// unsupported Trigger type for auto tracing
					continue;
				
				if(theControllingKey != null) 
				{
					// With a controlling key the metric URL gets a prefix: key "K" and URL "U"
					// give a new trigger on "KU" with the same attribute type and threshold, and
					// the caller's trigger object is not changed.
					lTraceTrigger = new AgentMetricThresholdTrigger(
														new AgentMetric.AgentMetricKey(theControllingKey + lTraceTrigger.getMetricKey().getAttributeURL(),
																					   lTraceTrigger.getMetricKey().getAttributeType()),
														lTraceTrigger.getElapsedTimeThreshold());						
				} 
				
				lTraceTriggers[i] = lTraceTrigger;
			}
			
			return WilyTransactionStructure.getInstance().setElapsedTimeAutoTracingThresholds(lTraceTriggers);
		}
		
		return false;		
	}
	

	/**
	 * Builds the same rewritten array as setAutoTracingTriggers, with the same prefixing and null
	 * slots, but asks the structure to remove those thresholds.
	 */
	public static boolean clearAutoTracingTriggers(IAutoTracingTrigger[] theTraceTriggers, String theControllingKey) 
	{
		// Passing empty array should do nothing
		if(theTraceTriggers.length < 1)
			return false;
		
		// Required to do an instanceof check on trigger array
		if (theTraceTriggers[0] instanceof AgentMetricThresholdTrigger) 
		{
			AgentMetricThresholdTrigger[] lTraceTriggers = new AgentMetricThresholdTrigger[theTraceTriggers.length];
			AgentMetricThresholdTrigger lTraceTrigger = null;

			for(int i = 0; i < theTraceTriggers.length; i++)
			{
				if(theTraceTriggers[i] instanceof AgentMetricThresholdTrigger)
					lTraceTrigger = (AgentMetricThresholdTrigger)theTraceTriggers[i];
				else
					// unsupported Trigger type for auto tracing
					continue;
				
				if(theControllingKey != null) 
				{
					lTraceTrigger = new AgentMetricThresholdTrigger(
														new AgentMetric.AgentMetricKey(theControllingKey + lTraceTrigger.getMetricKey().getAttributeURL(),
																					   lTraceTrigger.getMetricKey().getAttributeType()),
														lTraceTrigger.getElapsedTimeThreshold());						
				} 
				
				lTraceTriggers[i] = lTraceTrigger;
			}
			
			return WilyTransactionStructure.getInstance().clearElapsedTimeAutoTracingThresholds(lTraceTriggers); 
		}
		
		return false;		
	}
	
	public static boolean clearAllAutoTracingTriggers() 
	{
		// Always reports success, because no outcome of the clear is checked.
		WilyTransactionStructure.getInstance().clearAllElapsedTimeAutoTracingThresholds();
		return true;
	}
}
