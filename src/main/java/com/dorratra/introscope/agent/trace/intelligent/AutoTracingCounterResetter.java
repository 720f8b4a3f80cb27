package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Resets the autotraces per interval counter every interval
 * 
 * 
 */

class AutoTracingCounterResetter implements ITimestampedRunnable 
{
	/**
	 * Public and non-final, so it can be changed at runtime; nothing here reads it.
	 */
	public static long kDelayInMillis = 7500;	// default value

	public AutoTracingCounterResetter() {}
		
    /** reset counter every interval */
	public void ITimestampedRunnable_execute(long aRunnableExecutionTimestampMillis) 
	{
		// The timestamp is ignored; each run closes the interval, reports its count and restarts
		// it from zero.
		AutoTracingClampHelper.resetCounter();			
	}
}
