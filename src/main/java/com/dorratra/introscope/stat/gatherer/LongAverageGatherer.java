/*
 * Accumulates long data points into a sum and a count and reports their rounded average. Single
 * points and aggregates of earlier timeslices feed the same sum. Reset and reinitialize both clear
 * the sum and the bounds.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Gathers long data points (e.g. nanosecond or CPU times) and reports their rounded average,
 * minimum, maximum and count per interval. An interval without data points has count 0.
 */
public class LongAverageGatherer extends ALongCombiningGatherer {
	private long fSum;
	private long fMinimum;
	private long fMaximum;

	public LongAverageGatherer(int typeCookie, long startTimestampInMillis) {
		super(typeCookie, startTimestampInMillis);
	}

	public synchronized void recordDataPoint(long value) {
		syncSinglePointBounds(value);
		fSum += value;
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue newAggregate) {
		syncAggregateBounds(newAggregate);
		// An aggregate adds its average times its count, e.g. an average of 250 over 4 points adds
		// 1000 to the sum.
		fSum += newAggregate.getValue() * newAggregate.getDataPointCount();
		addToDataPointCountNonSync(newAggregate.getDataPointCount());
		newDataPointsReceived();
	}

	public long getLongValue() {
		long count = getDataPointCount();
		// Zero points give 0. Otherwise the quotient is rounded half up through double, e.g. a sum
		// of 9 over 2 gives 4.5 and so 5.
		return count == 0 ? 0 : Math.round((double) fSum / count);
	}

	public long getLongMinimum() {
		return fMinimum;
	}

	public long getLongMaximum() {
		return fMaximum;
	}

	protected void directSetLongMinimum(long minimum) {
		fMinimum = minimum;
	}

	protected void directSetLongMaximum(long maximum) {
		fMaximum = maximum;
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
