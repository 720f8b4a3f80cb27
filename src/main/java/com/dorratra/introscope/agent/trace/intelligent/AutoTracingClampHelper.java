package com.dorratra.introscope.agent.trace.intelligent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds helper methods for AutoTracing clamps
 *
 * 
 */

public class AutoTracingClampHelper 
{
	public static String kMessage = "Resetting autotraces counter. Number of autotraces identified in this interval: ";
	
	private static volatile AtomicInteger fTracesPerInterval = new AtomicInteger(0);
	


	public static volatile int fClampLimit = 0;
	
	// reset the counter every time, report AutoTracing Sustainability Data Metrics
	public static void resetCounter() {
		
		// getAndSet reads and zeroes the count in one atomic step, so an increment racing with the
		// reset lands in either this interval or the next and is never lost.
		int autotracesInPast = fTracesPerInterval.getAndSet(0);
		SustainabilityMetricsHelper.reportAutoTracingSustainibilityMetrics(autotracesInPast);				

		if (Logger.isDebugEnabled())
			Logger.logDebugMessage(kMessage + autotracesInPast);
	}
	
	// increments autotraces per interval counter
	// and returns true when limit is reached
	// (return false otherwise)
	public static boolean checkClampAndIncrement() {

		// The increment and the read are separate steps, so under contention several threads can
		// see the same count; with a limit of 0 every call returns true.
		fTracesPerInterval.getAndIncrement();
		if(fTracesPerInterval.get() > fClampLimit) 
			return true;
		else 
			return false;
	}
}
