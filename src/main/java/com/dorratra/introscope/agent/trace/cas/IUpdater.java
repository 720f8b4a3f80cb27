package com.dorratra.introscope.agent.trace.cas;

/**
 * Applies a value and a time to a gatherer element in one particular way.
 */
public interface IUpdater
{
	public void update(IGathererElement element, long value, long time);
	public void update(IGathererElement element, long value, long startTime, long endTime);
}
