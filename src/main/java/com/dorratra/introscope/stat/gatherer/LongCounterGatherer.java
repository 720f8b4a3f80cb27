/*
 * Long version of the counter: callers set or add to a current value, and the gatherer keeps that
 * value's minimum, maximum and update count for the interval. Rate and interval-counter types
 * start each interval from 0 and sum incoming aggregates. Other types keep the last value across
 * intervals and take each aggregate's value. Unlike the int counter, a harvest reports a rate's
 * total as is, with no per-second conversion.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

/**
 * Long counter. A fluctuating or monotonically increasing counter or a constant keeps its value
 * across intervals and reports the interval's minimum and maximum; an interval counter (or rate)
 * restarts at 0 each interval and reports the interval's total.
 */
public class LongCounterGatherer extends ALongCombiningGatherer {
	private final boolean fPerInterval;
	private long fValue;
	private long fMinimum;
	private long fMaximum;

	public LongCounterGatherer(int typeCookie, long startTimestampInMillis) {
		super(typeCookie, startTimestampInMillis);
		fPerInterval = TypeInquisitor.isRate(typeCookie) || TypeInquisitor.isIntervalCounter(typeCookie);
	}

	public synchronized void setValue(long value) {
		fValue = value;
		noteNewValue();
	}

	public synchronized void add(long delta) {
		fValue += delta;
		noteNewValue();
	}

	private void noteNewValue() {
		// When isDataAbsent reports no data, the value sets both bounds; otherwise the bounds only
		// widen.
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
		long count = getDataPointCount();
		// A per-interval total is reported as the value, the minimum and the maximum alike.
		if (fPerInterval)
			return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), endOfHarvestTimestampInMillis,
					blameStack, count, false, fValue, fValue, fValue);
		// A kept counter reports a count of at least 1 even with no updates in this interval,
		// because it still holds a current value.
		return new LongTimeslicedValue(getESETypeCookie(), getStartTimestampInMillis(), endOfHarvestTimestampInMillis,
				blameStack, count == 0 ? 1 : count, false, fValue, fMinimum, fMaximum);
	}

	protected void doAcceptAggregateLongTimeslicedValue(LongTimeslicedValue newAggregate) {
		if (isDataAbsent()) {
			fMinimum = newAggregate.getMinimum();
			fMaximum = newAggregate.getMaximum();
		} else {
			if (newAggregate.getMinimum() < fMinimum)
				fMinimum = newAggregate.getMinimum();
			if (newAggregate.getMaximum() > fMaximum)
				fMaximum = newAggregate.getMaximum();
		}
		// Per-interval types add aggregates, e.g. 4 then 6 gives 10. Other types take the newest
		// aggregate's value.
		fValue = fPerInterval ? fValue + newAggregate.getValue() : newAggregate.getValue();
		addToDataPointCountNonSync(newAggregate.getDataPointCount());
		newDataPointsReceived();
	}

	public long getLongValue() {
		return fValue;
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
		// Only per-interval types drop to 0. The bounds restart at whatever value carries over.
		if (fPerInterval)
			fValue = 0;
		fMinimum = fValue;
		fMaximum = fValue;
	}

	protected void doReinitializeCombiningGatherer() {
		fValue = 0;
		fMinimum = 0;
		fMaximum = 0;
	}
}
