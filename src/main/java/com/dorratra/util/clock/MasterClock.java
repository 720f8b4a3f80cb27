package com.dorratra.util.clock;

/**
 * The single source of wall-clock time for the agent.
 */
public final class MasterClock {

	private MasterClock() {
	}

	public static long currentTimeMillis() {
		// Wall-clock time, which may jump when the system clock is set; not suited for measuring
		// intervals.
		return System.currentTimeMillis();
	}
}
