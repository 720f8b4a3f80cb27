package com.dorratra.introscope.agent.trace.cas;

/**
 * One metric value being gathered: value, count, minimum, maximum and the earliest start time.
 */
public interface IGathererElement
{
	public void combineValue(long value);
	/**
	 * combineTime keeps the earliest start time seen, which getStartTimestamp returns.
	 */
	public void combineTime(long startTime);
	public void setValue(long value);
	public void increase(long startTime);
	public void decrease(long startTime);
	public long getValue();
	public long getCount();
	public long getMinimum();
	public long getMaximum();
	public long getStartTimestamp();
}
