package com.dorratra.introscope.agent.trace.intelligent;

/*
 * Reports the current status of an instrumentation level change.
 */

public interface IInstrumentationLevelChangeStatusManager
{
	
	/**
	 * Returns a text describing the current state of the level change.
	 */
	public String getCurrentStatus();

}
