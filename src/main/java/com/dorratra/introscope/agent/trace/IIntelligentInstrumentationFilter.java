package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IEventListener;

/**
 * Supplies throttle states and per-trace component limits that decide whether transactions and
 * error snapshots are traced.
 */
public interface IIntelligentInstrumentationFilter extends IEventListener {
	/**
	 * Returns an integer value representing the current state of the transaction trace throttle.
	 */
	public int getTransactionTraceThrottleState();
	
	/**
	 * Returns an integer value representing the number of components in a given transaction
	 * that can be instrumented and traced.
	 */
	public int getSingleTransactionTraceComponentsMax();
	
	/**
	 * Returns an integer for the threshold factor that the tracer should use to compare to transaction
	 * response time to determine whether or not to trace the transaction.
	 */
	public int getTransactionResponseThresholdFactor();
	
	/**
	 * Returns an integer value representing the current state of the error snapshot throttle.
	 */
	public int getErrorSnapshotThrottleState();
	
	/**
	 * Returns an integer value representing the number of components in a given error snapshot
	 * that can be instrumented and traced.
	 */
	public int getSingleErrorSnapshotComponentsMax();
}
