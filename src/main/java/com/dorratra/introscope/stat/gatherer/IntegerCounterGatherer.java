/*
 * Tracks a current int value that callers set or adjust, with the minimum and maximum it took
 * during the interval and a count of updates. Whether the value carries over is fixed at
 * construction. Rate and interval-counter types start each interval from 0 and add incoming
 * aggregates; other types keep the last value and replace it with an incoming aggregate's value.
 * Harvest turns a rate's total into a per-second figure, and resets start the bounds from the
 * value that carries over.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

/**
 * Int counter. A fluctuating counter or constant keeps its value across intervals and reports the
 * interval's minimum and maximum; a rate restarts at 0 each interval and reports the interval's
 * incidents per second.
 */
public class IntegerCounterGatherer extends AIntegerCombiningGatherer {
	/**
	 * True for rate and interval-counter types. It decides both the reset to 0 and whether
	 * aggregates add to the value or replace it.
	 */
	private final boolean fPerInterval;
	private int fValue;
	private int fMinimum;
	private int fMaximum;

	public IntegerCounterGatherer(int typeCookie, long startTimestampInMillis) {
		super(typeCookie, startTimestampInMillis);
		fPerInterval = TypeInquisitor.isRate(typeCookie) || TypeInquisitor.isIntervalCounter(typeCookie);
	}

	public synchronized void setValue(int value) {
		fValue = value;
		noteNewValue();
	}

	public synchronized void add(int delta) {
		fValue += delta;
		noteNewValue();
	}

	private void noteNewValue() {
		// Before any data the bounds are unset; after that they start each interval at the value.
		if (isDataAbsent()) {
			fMinimum = fValue;
			fMaximum = fValue;
		} else {
			if (fValue < fMinimum)
				fMinimum = fValue;
			if (fValue > fMaximum)
				fMaximum = fValue;
		}
		incrementDataPointCountNonSync();
		noteDataIsPresent();
	}

	protected ATimeslicedValue doCombiningHarvest(long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
		if (isDataAbsent())
			return super.doCombiningHarvest(endOfHarvestTimestampInMillis, blameStack);
		int value = fValue;
		int minimum = fMinimum;
		int maximum = fMaximum;
		long count = getDataPointCount();
		if (TypeInquisitor.isRate(getESETypeCookie())) {
			// The interval length is rounded to whole seconds, with at least 1: 10400 ms gives
			// (10400+500)/1000 = 10, and 200 ms gives 1. The division is then rounded half up,
			// e.g. a total of 25 over 10 seconds gives (25+5)/10 = 3. Min and max take that same
			// figure.
			long seconds = Math.max(1, (endOfHarvestTimestampInMillis - getStartTimestampInMillis() + 500) / 1000);
			value = (int) ((fValue + seconds / 2) / seconds);
			minimum = value;
			maximum = value;
		} else if (!fPerInterval && count == 0) {
			// an unchanged counter still holds one current value
			count = 1;
		}
		return new IntegerTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), endOfHarvestTimestampInMillis,
				blameStack, count, false, value, minimum, maximum);
	}

	protected void doAcceptAggregateIntegerTimeslicedValue(IntegerTimeslicedValue newAggregate) {
		if (isDataAbsent()) {
			fMinimum = newAggregate.getMinimum();
			fMaximum = newAggregate.getMaximum();
		} else {
			if (newAggregate.getMinimum() < fMinimum)
				fMinimum = newAggregate.getMinimum();
			if (newAggregate.getMaximum() > fMaximum)
				fMaximum = newAggregate.getMaximum();
		}
		// Per-interval types sum the aggregates they receive, e.g. 4 then 6 gives 10. Other
		// counters take the latest aggregate's value.
		fValue = fPerInterval ? fValue + newAggregate.getValue() : newAggregate.getValue();
		addToDataPointCountNonSync(newAggregate.getDataPointCount());
		newDataPointsReceived();
	}

	public int getIntValue() {
		return fValue;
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
		// Bounds restart at the value carried into the new interval. A kept counter of 42 starts
		// with min and max 42, and a per-interval one starts with 0.
		if (fPerInterval)
			fValue = 0;
		fMinimum = fValue;
		fMaximum = fValue;
	}

	/**
	 * Unlike reset, this also drops a kept counter's value.
	 */
	protected void doReinitializeCombiningGatherer() {
		fValue = 0;
		fMinimum = 0;
		fMaximum = 0;
	}
}
