/*
 * String constants naming the event types; callers compare them against each other or against
 * stored values.
 */
package com.dorratra.introscope.spec.server.beans.event;

/**
 * constants for event types
 */
public class KEventTypes {

	/**
	 * Ordinary traces are tagged "Normal", sampled ones "Sampled".
	 */
	public static final String kTransactionTraceType = "Normal";

	public static final String kSampledTransactionTraceType = "Sampled";

	public static final String kErrorSnapshotEventType = "ErrorSnapshot";

	public static final String kLeakHunterSnapshotEventType = "LeakHunterSnapshot";
	
	public static final String kLeakHunterStackSnapshotEventType = "LeakHunterStackSnapshot";

	public static final String kStalledTransactionEventType = "Stall";
	
	public static final String kWhatsInterestingEventType = "WhatsInteresting";
		
	public static final String kBundledTransactionsMapEventType = "BundledTrace";
	
	/**
	 * Unlike the other values, this one contains a space.
	 */
	public static final String kAgentPropertyChangeEventType = "Property Change";
	
}
