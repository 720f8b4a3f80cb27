package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

/** Value of a ConcurrentLRUAgingHashMap with the number of times it was read. */
public class UsedCounterValue<T> {
	/**
	 * Atomic, so threads sharing the value can count reads without a lock; starts at 0.
	 */
	public final AtomicInteger usedCount = new AtomicInteger(0);
	final T fValue;

	public UsedCounterValue(T value) {
		fValue = value;
	}

	public T get() {
		return fValue;
	}
}
