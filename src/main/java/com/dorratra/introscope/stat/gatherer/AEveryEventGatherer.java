package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * Gatherer that reports every event of an interval as its own value. After a reset the interval
 * counts as empty, except for constant types, whose last events are reported again until replaced.
 */
public abstract class AEveryEventGatherer extends AGatherer {
	protected AEveryEventGatherer(int eseTypeCookie, long gatherStartTimestampInMillis) {
		super(eseTypeCookie, gatherStartTimestampInMillis);
	}

	protected final ATimeslicedValue[] doHarvest(long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
		return doHarvestEveryEventArray(endOfHarvestTimestampInMillis, blameStack);
	}

	protected final void doReset(long newStartTimestampInMillis) {
		// The start moves to the new interval whether or not the data is kept.
		resetStartTimestamp(newStartTimestampInMillis);
		// Constant types keep their data marked present, so the last events are harvested again
		// until new ones arrive.
		if (!TypeInquisitor.isConstant(getESETypeCookie()))
			noteDataIsAbsent();
		// The subclass clears its own events after the shared state is reset.
		doResetEveryEventGatherer(newStartTimestampInMillis);
	}

	protected abstract ATimeslicedValue[] doHarvestEveryEventArray(long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack);

	protected abstract void doResetEveryEventGatherer(long newStartTimestampInMillis);
}
