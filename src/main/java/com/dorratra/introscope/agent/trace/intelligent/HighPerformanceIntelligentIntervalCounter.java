/*
 * Counts events and components over fixed windows, using two two-slot arrays indexed by the
 * constants below. increaseCounter adds to the current pair under the instance lock. The instance
 * registers itself with the heartbeat passed in, and each ITimestampedRunnable_execute call swaps
 * the pairs so that counting restarts at zero. The finished window's totals stay in the idle pair
 * until the next clear.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * This class encapsulates the high performance intelligent instrumentation interval counter logic
 *
 */

public class HighPerformanceIntelligentIntervalCounter implements ITimestampedRunnable {
	/**
	 * Slot indexes shared by both arrays: slot 0 holds the event count and slot 1 the component
	 * count.
	 */
	public final static int kEventCount_index = 0;
	public final static int kComponentCount_index = 1;

	private String fName = null;

	private int[] currentCounters = new int[2];
	private int[] idleCounters = new int[2];

	HighPerformanceIntelligentIntervalCounter(String name, IntervalHeartbeat clearHeartbeat) {
		fName = name;
		currentCounters[kEventCount_index] = 0;
		currentCounters[kComponentCount_index] = 0;

		idleCounters[kEventCount_index] = 0;
		idleCounters[kComponentCount_index] = 0;

		clearHeartbeat.addBehavior(this, "II Counter clear", true, 15000L, false);
	}

	/**
	 * The idle pair is zeroed before the swap, so afterwards the current pair always starts at
	 * zero. For example, two increaseCounter(5, 2) calls give current {10, 4}; after this runs,
	 * current is {0, 0} and idle keeps {10, 4}.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis) {
		synchronized (this)
		{
			idleCounters[kEventCount_index] = 0;
			idleCounters[kComponentCount_index] = 0;

			int[] temp = currentCounters;
			currentCounters = idleCounters;
			idleCounters = temp;
		}
	}

	public void increaseCounter(int newCount, int newComponents) {
		synchronized (this)
		{
			currentCounters[kEventCount_index] += newCount;
			currentCounters[kComponentCount_index] += newComponents;
		}
	}

	/**
	 * Returns the live current array, not a copy, so the caller sees later increments, and the
	 * array is zeroed on the second clear after retrieval.
	 */
	public int[] getCurrentCounts() {
		return currentCounters;
	}

}
