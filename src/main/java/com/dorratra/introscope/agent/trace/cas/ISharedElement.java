package com.dorratra.introscope.agent.trace.cas;

/**
 * A gatherer element that lives in a repository: it can merge others, make blank copies of
 * itself and be reset when read.
 */
public interface ISharedElement extends IGathererElement
{
	public void merge(IGathererElement other);
	public IGathererElement getInstance();
	public ISharedElement getSharedElementInstance();
	public void reset();
	public void resetMinMax();
	/**
	 * These forms take both the end and the start time, while the inherited one-argument forms
	 * take only a start time.
	 */
	public void increase(long endTime, long startTime);
	public void decrease(long endTime, long startTime);
	public void combineTime(long endTime, long startTime);
	public long getEndTimestamp();
	/**
	 * True when reading resets the element, so each read covers a single interval.
	 */
	public boolean shouldBeConsumendOnRead();
}
