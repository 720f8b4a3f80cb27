/*
 * Static entry points for autotracing that forward to AutoTracingHelper. One asks whether the
 * current transaction cache is marked; the others mark, clear or read the collect status held on
 * an InvocationData.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;

/**
 * Contains controller functions for AutoTracing
 * Single point-of-entry for AutoTracing operations
 * 
 * 
 */
public class AutoTracingController 
{
	/* Convenience method, zero overhead if AutoTracing disabled */
	public static boolean isMarkedForAutoTracing(InvocationData anInvocationData) {
		// The argument is only null-checked, since the answer comes from the transaction cache
		// that VirtualStack returns and not from anInvocationData itself.
		if(anInvocationData != null)
			return AutoTracingHelper.checkForAutoTracing();
		return false;
	}

	public static AutoTracingCollectStatus getAutoTracingCollectStatus(InvocationData anID) {
		return anID.getAutoTracingCollectStatus();
	}

	public static void markForAutoTracing(InvocationData anID, String aReason, String aKey) {
		AutoTracingHelper.markForAutoTracingInternal(anID, aReason, aKey);
	}
	
	public static void clearAutoTracing(InvocationData anID) {
		AutoTracingHelper.clearAutoTracingInternal(anID);		
	}
}
