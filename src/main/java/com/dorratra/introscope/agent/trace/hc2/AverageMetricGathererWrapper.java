/*
 * Averaging gatherer element that hands every value to a RunningLongAverage engine. Two static
 * wrappers, one per consume-on-read flag, act only as factories and share one static engine;
 * getInstance and getSharedElementInstance return wrappers that each own a new engine. Values
 * arrive through combineValue or merge, which also records a start time, and specificCombine folds
 * in another shared element's value, count, minimum and maximum. increase and decrease throw
 * Error, and setValue does nothing.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.math.RunningLongAverage;

public class AverageMetricGathererWrapper extends MetricGathererWrapper
{
	/**
	 * Use for no concurrent access instancer
	 */
	private static final RunningLongAverage kNullEngine = new RunningLongAverage();
	
	/**
	 * These factory wrappers use the shared kNullEngine, which must be declared above them because
	 * their constructor reads it during static initialisation.
	 */
	private static final AverageMetricGathererWrapper kConsumedInstancer = new AverageMetricGathererWrapper(true);
	private static final AverageMetricGathererWrapper kNonConsumedInstancer = new AverageMetricGathererWrapper(false);

	public static AverageMetricGathererWrapper getFactory(boolean shouldBeConsumed)
	{
		// Returns the same factory object on every call for a given flag.
		return shouldBeConsumed ? kConsumedInstancer : kNonConsumedInstancer;
	}
	
	private final RunningLongAverage engine;
		
	private AverageMetricGathererWrapper(boolean shouldBeConsumedOnRead)
	{
		this(shouldBeConsumedOnRead, true);
	}

	private AverageMetricGathererWrapper(boolean shouldBeConsumedOnRead, boolean isOnlyInstancer)
	{
		super(shouldBeConsumedOnRead);
		
		// Factory wrappers share kNullEngine; working wrappers get a fresh engine each.
		engine = isOnlyInstancer ? kNullEngine : new RunningLongAverage();
	}

	public long getValue()
	{
		return engine.getAverage();
	}
	
	public IGathererElement getInstance()
	{
		return getSharedElementInstance();
	}
	
	public final ISharedElement getSharedElementInstance()
	{
		// Passing false gives the new wrapper its own engine, so its values never mix with the
		// factories' engine.
		AverageMetricGathererWrapper aInstance = new AverageMetricGathererWrapper(shouldBeConsumendOnRead(), false);
		
		return aInstance;
	}

	public final long getCount()
	{
		return engine.getCount();
	}

	public final void combineValue(long value)
	{
		engine.combineValue(value);
	}

	public final void reset()
	{
		engine.reset();
	}

	public final long getMaximum()
	{
		return engine.getMaximum();
	}

	public final long getMinimum()
	{
		return engine.getMinimum();
	}
	
	protected void specificCombine(ISharedElement offered)
	{
		// Hands over count, minimum and maximum along with the value, so the engine can merge a
		// whole summary instead of a single sample.
		engine.combineValue(offered.getValue(), offered.getCount(), offered.getMinimum(), offered.getMaximum());
	}
	
	/**
	 * This interface does NOT synchronize at all.
	 */

	public final void merge(long value, long start)
	{
		// Start time goes to the base class before the value reaches the engine; the int overload
		// below does the same after widening.
		super.combineTime(start);
		engine.combineValue(value);
	}
	
	
	public final void merge(int value, long start)
	{
		super.combineTime(start);
		engine.combineValue(value);
	}
	
	protected void decrease()
	{
		throw new Error("Not Implemented");
	}
	
	protected void increase() {
		throw new Error("Not Implemented");
	}
	
	/**
	 * This is identical to reset.
	 */
	public final void resetMinMax()
	{
		// Clears the whole engine, so average and count are lost too, not only the bounds.
		engine.reset();
	}
	
	public final void setValue(long value)
	{
		//Do nothing at all.
	}
	
	/**
	 * This is identical to a specificCombine.
	 */
	protected void forceSpecificCombine(ISharedElement offered) {
		specificCombine(offered);
	}
}
