package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IGathererElement;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the lock-free gatherer wrappers: keeps the earliest start time seen (Long.MAX_VALUE
 * until the first one) with compare-and-set, and whether the value is consumed when read.
 */
public abstract class BaseMetricGathererWrapper implements IGathererElement {

	private final AtomicLong fStartTimestamp = new AtomicLong(Long.MAX_VALUE);
	private final boolean fShouldBeConsumedOnRead;

	protected BaseMetricGathererWrapper(boolean shouldBeConsumedOnRead) {
		fShouldBeConsumedOnRead = shouldBeConsumedOnRead;
	}

	public boolean shouldBeConsumendOnRead() {
		return fShouldBeConsumedOnRead;
	}

	public void combineTime(long startTime) {
		long current;
		// Loops only while the new start is earlier; a failed compare-and-set means another thread
		// stored a value, which may already be earlier and end the loop.
		while (startTime < (current = fStartTimestamp.get())) {
			if (fStartTimestamp.compareAndSet(current, startTime)) {
				return;
			}
		}
	}

	/**
	 * Only the start time is kept; the end time is ignored.
	 */
	public void combineTime(long endTime, long startTime) {
		combineTime(startTime);
	}

	public long getStartTimestamp() {
		return fStartTimestamp.get();
	}

	public long getEndTimestamp() {
		// No end time is kept, so 0 is reported in every case.
		return 0L;
	}
}
