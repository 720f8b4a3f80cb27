/*
 * Accumulates int data points into a long sum plus a count and reports their rounded average.
 * Single points and already-aggregated timeslices feed the same sum, so both can be mixed within
 * one interval. Reset and reinitialize both clear the sum and the bounds.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

/**
 * Gathers int data points (e.g. response times) and reports their rounded average, minimum,
 * maximum and count per interval. An interval without data points has count 0.
 */
public class IntegerAverageGatherer extends AIntegerCombiningGatherer {
	/**
	 * Kept as a long so that many int points can be summed without wrapping.
	 */
	private long fSum;
	private int fMinimum;
	private int fMaximum;

	public IntegerAverageGatherer(int typeCookie, long startTimestampInMillis) {
		super(typeCookie, startTimestampInMillis);
	}

	public synchronized void recordDataPoint(int value) {
		syncSinglePointBounds(value);
		fSum += value;
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue newAggregate) {
		syncAggregateBounds(newAggregate);
		// Widened to long before multiplying: an average of 100000 over 30000 points gives
		// 3000000000, which is beyond the int range.
		fSum += (long) newAggregate.getValue() * newAggregate.getDataPointCount();
		addToDataPointCountNonSync(newAggregate.getDataPointCount());
		newDataPointsReceived();
	}

	public int getIntValue() {
		long count = getDataPointCount();
		// Zero points give 0 rather than a division by zero. Otherwise the average is rounded half
		// up, e.g. a sum of 7 over 2 points gives 3.5 and so 4.
		return count == 0 ? 0 : (int) Math.round((double) fSum / count);
	}

	public int getIntMinimum() {
		return fMinimum;
	}

	public int getIntMaximum() {
		return fMaximum;
	}

	protected void directSetIntMinimum(int newValue) {
		fMinimum = newValue;
	}

	protected void directSetIntMaximum(int newValue) {
		fMaximum = newValue;
	}

	protected void doResetCombiningGatherer(long endOfHarvestTimestampInMillis) {
		doReinitializeCombiningGatherer();
	}

	protected void doReinitializeCombiningGatherer() {
		fSum = 0;
		fMinimum = 0;
		fMaximum = 0;
	}
}
