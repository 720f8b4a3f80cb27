/*
 * Builds the per-thread objects kept in a small set of slots; the three index constants give each
 * slot's position.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IThreadLocalObjectFactory { 
	/**
	 * The number of slots, one more than the highest index below.
	 */
	public static final int kMaxExternalThreadLocalObjects = 3;
	public static final int kIntelligentInstrumentationThreadLocalObjectIdx = 0;
	public static final int kCrossProcessThreadLocalObjectIdx = 1;
	public static final int kTransactionIdProviderThreadLocalObjectIdx = 2;

	public Object makeNewThreadLocalObject();

}
