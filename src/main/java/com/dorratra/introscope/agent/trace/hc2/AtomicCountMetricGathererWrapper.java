/*
 * Keeps a running value and count in one DoubleIntInLong and a minimum/maximum pair in another,
 * for a gatherer element changed by increments, decrements and added values. Each change passes
 * the value returned by the pair's add, increase or decrease to setMinMax, so the bounds follow
 * the running value itself. getThreadSafeBookmark builds a wrapper from the current pairs, while
 * getInstance and the two typed variants build an empty wrapper with the same consume-on-read
 * flag. merge folds another atomic wrapper's value, count and bounds into this one.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.DoubleIntInLong;
import com.dorratra.introscope.agent.trace.cas.ICASSharedElement;
import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;

public class AtomicCountMetricGathererWrapper extends BaseMetricGathererWrapper implements ICASSharedElement
{
	/**
	 * First half is the running value (read by getValue), second half is the count (read by
	 * getCount).
	 */
	private final DoubleIntInLong valueAndCount;
	/**
	 * First half is the minimum and second half the maximum, as read by getMinimum and getMaximum.
	 */
	private final DoubleIntInLong minAndMax;
	
	/**
	 * Correct usage would be instantiated once each time there is no concurrent access, and then use the <code>getInstance()</code> method to retrieve 
	 * new ones.  
	 * @param shouldBeConsumedOnRead
	 */
	protected AtomicCountMetricGathererWrapper(boolean shouldBeConsumedOnRead) 
	{
		super(shouldBeConsumedOnRead);
		
		valueAndCount = new DoubleIntInLong();
		minAndMax = new DoubleIntInLong();
	}
	
	public AtomicCountMetricGathererWrapper(boolean shouldBeConsumedOnRead, DoubleIntInLong otherValueAndCount, DoubleIntInLong otherMinAndMax)
	{
		super(shouldBeConsumedOnRead);
		
		valueAndCount = new DoubleIntInLong(otherValueAndCount);
		minAndMax = new DoubleIntInLong(otherMinAndMax); 
	}
	
	public ISharedElement getThreadSafeBookmark()
	{
		// The copying constructor builds new DoubleIntInLong objects from these pairs, so later
		// updates to this wrapper go to different objects than the bookmark's.
		return new AtomicCountMetricGathererWrapper(shouldBeConsumendOnRead(), valueAndCount, minAndMax);
	}
	
	public void merge(IGathererElement other)
	{
		// Only another atomic wrapper can be merged; any other element type ends the call with a
		// RuntimeException.
		if (!(other instanceof AtomicCountMetricGathererWrapper))
		{
			throw new RuntimeException("Cannot merge atomic with "+other.getClass());
		}
		
		// Count and value are cut to int because both pairs hold ints. Example: this holds value
		// 5, count 2; other holds value 10, count 3; the pair becomes (15, 5).
		int otherCount = (int)other.getCount();
		
		// An empty other leaves value, count and bounds untouched.
		if (otherCount == 0)
		{
			//Just return
			return;
		}
		
		// now get intermediate value test
		int otherValue = (int)other.getValue();
		int mergedCount = valueAndCount.getSecond()+otherCount;;
		int mergedValue = valueAndCount.getFirst()+otherValue;
		
		valueAndCount.set(mergedValue, mergedCount);
		
		// update max and min
		long otherMin = other.getMinimum();
		long otherMax = other.getMaximum();
		updateMinMax(otherMin, otherMax, mergedValue);
	}
	
	/**
	 * Takes the smaller of mergedValue and otherMin and the larger of mergedValue and otherMax,
	 * and offers both to setMinMax. Example: merged 15, other bounds 2 and 9, gives 2 and 15.
	 */
	private void updateMinMax(long otherMin, long otherMax, long mergedValue) {
		long proposedMin = mergedValue < otherMin ? mergedValue : otherMin;
		long proposedMax = mergedValue > otherMax ? mergedValue : otherMax;
		
		minAndMax.setMinMax((int)proposedMin);
		minAndMax.setMinMax((int)proposedMax);
	}
	
	
	public void combineValue(long value)
	{
		int newValue = valueAndCount.add((int)value);
		minAndMax.setMinMax(newValue);
	}
	
	public void decrease(long startTime)
	{
		int newValue = valueAndCount.decrease();
		minAndMax.setMinMax(newValue);
		
		// Records the start time through the base class after the count change.
		combineTime(startTime);
	}
	
	public long getCount()
	{
		return valueAndCount.getSecond();
	}
	
	public IGathererElement getInstance()
	{
		return new AtomicCountMetricGathererWrapper(shouldBeConsumendOnRead());
	}
	
	public long getMaximum()
	{
		return minAndMax.getSecond();
	}
	
	public long getMinimum()
	{
		return minAndMax.getFirst();
	}
	
	public long getValue()
	{
		return valueAndCount.getFirst();
	}
	
	/**
	 * Calls are ignored; the value only changes through increase, decrease, combineValue and
	 * merge.
	 */
	public void setValue(long value) {
		//This doesn't make sense on this destroy on read wrapper
		return;
	}
	
	public void increase(long startTime)
	{
		int newValue = valueAndCount.increase();
		minAndMax.setMinMax(newValue);
		
		combineTime(startTime);
	}
	
	public void reset()
	{
		valueAndCount.reset();
		minAndMax.reset();
	}

	public ICASSharedElement getCASInstance()
	{
		return (ICASSharedElement)getInstance();
	}

	public ISharedElement getSharedElementInstance()
	{
		return (ISharedElement)getInstance();
	}

	public void resetMinMax() 
	{
		minAndMax.reset();
	}

	/**
	 * endTime is ignored; only startTime reaches the single-argument form.
	 */
	public void increase(long endTime, long startTime)
	{
		increase(startTime);
	}
	
	public void decrease(long endTime, long startTime)
	{
		decrease(startTime);
	}

}
