package com.dorratra.util.heartbeat;

/** Work run by a heartbeat; receives the time of the run. */
public interface ITimestampedRunnable {
	/**
	 * Every behavior due in one pass receives the same time, read before any of them runs.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis);
}
