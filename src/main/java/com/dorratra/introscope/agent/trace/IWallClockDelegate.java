package com.dorratra.introscope.agent.trace;

/**
 * This interface represents an object that can deal with "virtual" offsets from the current system wall clock times. 
 */
public interface IWallClockDelegate {

	/**
	 * Both times are on the same offset scale, so their difference gives an elapsed time.
	 */
	public long getStartTime();
	
	public long getFinishTime();
	/**
	 * Callers should not set a finish time earlier than the start time.
	 */
	public void setFinishTime(long finishTime);
	
}
