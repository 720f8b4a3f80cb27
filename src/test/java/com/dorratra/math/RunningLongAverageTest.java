/*
 * Checks RunningLongAverage: count, minimum, maximum and integer average over single values;
 * reset; and merging a whole aggregate, weighted by its count.
 */
package com.dorratra.math;

import static org.junit.Assert.*;

import org.junit.Test;

public class RunningLongAverageTest {
	@Test
	public void tracksCountMinMaxAndAverage() {
		RunningLongAverage avg = new RunningLongAverage();
		assertEquals(0, avg.getAverage());
		avg.combineValue(10);
		avg.combineValue(-4);
		avg.combineValue(30);
		assertEquals(3, avg.getCount());
		assertEquals(-4, avg.getMinimum());
		assertEquals(30, avg.getMaximum());
		// (10 - 4 + 30) / 3 = 12.
		assertEquals(12, avg.getAverage());
		avg.reset();
		assertEquals(0, avg.getCount());
		avg.combineValue(7);
		// After reset the extremes come from the new value alone, not from the earlier -4 and 30.
		assertEquals(7, avg.getMinimum());
		assertEquals(7, avg.getMaximum());
	}

	@Test
	public void combinedAggregateIsWeightedByItsCount() {
		RunningLongAverage avg = new RunningLongAverage();
		avg.combineValue(100);
		avg.combineValue(10, 3, 5, 20);
		assertEquals(4, avg.getCount());
		assertEquals(32, avg.getAverage()); // (100 + 3 * 10) / 4
		assertEquals(5, avg.getMinimum());
		assertEquals(100, avg.getMaximum());
		// An aggregate with count 0 changes nothing, even though its minimum -999 is lower.
		avg.combineValue(999, 0, -999, 999);
		assertEquals(4, avg.getCount());
		assertEquals(5, avg.getMinimum());
	}
}
