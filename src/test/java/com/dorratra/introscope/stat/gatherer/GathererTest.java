/*
 * Tests gatherers that GathererFactory makes from a type code and a start time. Each harvest
 * returns the timesliced values for the span since the last harvest and resets for the next one.
 * The tests cover averages, interval and fluctuating counters, rates, per-event and constant
 * strings, and a gatherer that keeps one inner gatherer per blame stack snapshot.
 */
package com.dorratra.introscope.stat.gatherer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import org.junit.Test;

public class GathererTest {
	/**
	 * Type codes passed to the factory; each test checks the behaviour its name describes.
	 */
	private static final int kIntegerAverage = 0x441;
	private static final int kIntegerFluctuatingCounter = 0x101;
	private static final int kIntegerRate = 0x281;
	private static final int kLongIntervalCounter = 0x2082;
	private static final int kStringEveryEvent = 0x1005;
	private static final int kStringConstant = 0x15;

	/**
	 * Harvests at the given time and requires exactly one value.
	 */
	private static IntegerTimeslicedValue intValue(IGatherer g, long when) {
		ATimeslicedValue[] values = g.IGatherer_harvestAndReset(when);
		assertEquals(1, values.length);
		return (IntegerTimeslicedValue) values[0];
	}

	@Test
	public void averageOverIntervalThenEmptyIntervalIsHoleThenAggregatesCombine() throws Exception {
		// The second argument, 1000, becomes the first interval's start timestamp.
		IntegerAverageGatherer g = (IntegerAverageGatherer) GathererFactory.newGathererByType(kIntegerAverage, 1000);
		g.recordDataPoint(10);
		g.recordDataPoint(20);
		g.recordDataPoint(40);
		IntegerTimeslicedValue v = intValue(g, 16000);
		// Integer average: (10 + 20 + 40) / 3 = 70 / 3, which truncates to 23.
		assertEquals(23, v.getValue());
		assertEquals(10, v.getMinimum());
		assertEquals(40, v.getMaximum());
		assertEquals(3, v.getDataPointCount());
		assertEquals(1000, v.getStartTimestampInMillis());
		assertEquals(16000, v.getStopTimestampInMillis());
		assertFalse(v.dataIsAbsent());

		// nothing recorded: a zero-count interval of a duration type is a hole, starting at the last harvest
		v = intValue(g, 31000);
		assertTrue(v.dataIsAbsent());
		assertEquals(16000, v.getStartTimestampInMillis());

		// an aggregate of 2 points averaging 30 and one point of 60 give 40 over 3 points
		g.IGatherer_acceptAggregateTimeslicedValue(new IntegerTimeslicedValue(kIntegerAverage, 31000, 46000,
				BlameStackSnapshot.kEmptyBlameStackSnapshot, 2L, false, 30, 20, 40));
		// The aggregate carries two points averaging 30 with minimum 20; this point adds 60. That
		// gives (2×30 + 60) / 3 = 40, minimum 20 from the aggregate and maximum 60 from this
		// point.
		g.recordDataPoint(60);
		v = intValue(g, 46000);
		assertEquals(40, v.getValue());
		assertEquals(20, v.getMinimum());
		assertEquals(60, v.getMaximum());
		assertEquals(3, v.getDataPointCount());
	}

	@Test
	public void idleHarvestsThroughTheNonSyncPathEndTheNewDataState() {
		IntegerAverageGatherer g = (IntegerAverageGatherer) GathererFactory.newGathererByType(kIntegerAverage, 0);
		g.recordDataPoint(10);
		g.harvestAndReinitializeNonSync(15000);
		g.harvestAndReinitializeNonSync(30000);
		// The harvest at 15000 took the point. One idle harvest at 30000 still counts as new data
		// under a threshold of 1.
		assertTrue(g.IGatherer_hasNewData(1));
		g.harvestAndReinitializeNonSync(45000);
		assertFalse("two idle harvests are over the threshold of one", g.IGatherer_hasNewData(1));
	}

	@Test(expected = IncompatibleTypesException.class)
	public void aggregateOfAnotherTypeIsRejected() throws Exception {
		// An aggregate whose type code differs from the gatherer's is refused with
		// IncompatibleTypesException.
		GathererFactory.newGathererByType(kIntegerAverage, 0).IGatherer_acceptAggregateTimeslicedValue(
				new LongTimeslicedValue(0x442, 0, 1000, BlameStackSnapshot.kEmptyBlameStackSnapshot, 5L));
	}

	@Test
	public void intervalCounterRestartsEachIntervalButFluctuatingCounterKeepsItsValue() {
		LongCounterGatherer interval = (LongCounterGatherer) GathererFactory.newGathererByType(kLongIntervalCounter, 0);
		interval.add(1);
		interval.add(1);
		interval.add(5);
		LongTimeslicedValue l = (LongTimeslicedValue) interval.IGatherer_harvestAndReset(15000)[0];
		// 1 + 1 + 5 = 7, reported as both value and minimum.
		assertEquals(7, l.getValue());
		assertEquals(7, l.getMinimum());
		l = (LongTimeslicedValue) interval.IGatherer_harvestAndReset(30000)[0];
		// The next interval restarts at 0 and, unlike an empty average, is not a hole.
		assertEquals(0, l.getValue());
		assertFalse(l.dataIsAbsent());

		IntegerCounterGatherer counter = (IntegerCounterGatherer) GathererFactory.newGathererByType(kIntegerFluctuatingCounter, 0);
		counter.add(1);
		counter.add(1);
		counter.add(-1);
		IntegerTimeslicedValue v = intValue(counter, 15000);
		// The running value goes 1, 2, 1, so the interval reports value 1, minimum 1 and maximum
		// 2.
		assertEquals(1, v.getValue());
		assertEquals(1, v.getMinimum());
		assertEquals(2, v.getMaximum());
		v = intValue(counter, 30000);
		// With no change the value carries over as 1 with one data point, and it is not absent.
		assertEquals(1, v.getValue());
		assertEquals(1, v.getMaximum());
		assertEquals(1, v.getDataPointCount());
		assertFalse(v.dataIsAbsent());
	}

	@Test
	public void rateReportsIncidentsPerSecondOfTheInterval() {
		IntegerCounterGatherer rate = (IntegerCounterGatherer) GathererFactory.newGathererByType(kIntegerRate, 0);
		rate.add(30);
		// 30 incidents over the 15 seconds from 0 to 15000 give 2 per second; an idle interval
		// gives 0.
		assertEquals(2, intValue(rate, 15000).getValue());
		assertEquals(0, intValue(rate, 30000).getValue());
	}

	@Test
	public void everyEventStringsAreReportedOnceButConstantsRepeat() {
		StringEveryEventGatherer events = (StringEveryEventGatherer) GathererFactory.newGathererByType(kStringEveryEvent, 0);
		events.addString("a");
		events.addString("b");
		ATimeslicedValue[] values = events.IGatherer_harvestAndReset(15000);
		// Each added string is its own value, in add order. The next harvest without strings gives
		// one absent value.
		assertEquals(2, values.length);
		assertEquals("b", ((StringTimeslicedValue) values[1]).getString());
		values = events.IGatherer_harvestAndReset(30000);
		assertEquals(1, values.length);
		assertTrue(values[0].dataIsAbsent());

		StringEveryEventGatherer constant = (StringEveryEventGatherer) GathererFactory.newGathererByType(kStringConstant, 0);
		constant.addString("x");
		constant.IGatherer_harvestAndReset(15000);
		values = constant.IGatherer_harvestAndReset(30000);
		// A constant string is repeated in later intervals without being added again.
		assertEquals("x", ((StringTimeslicedValue) values[0]).getString());
		constant.addString("y");
		values = constant.IGatherer_harvestAndReset(45000);
		assertEquals(1, values.length);
		// A new string replaces the old one, and the harvest still holds a single value.
		assertEquals("y", ((StringTimeslicedValue) values[0]).getString());
	}

	@Test
	public void blameHandlingGathererReportsEachBlameStackSeparately() {
		BlameHandlingGatherer g = new BlameHandlingGatherer(kIntegerAverage);
		BlameStackSnapshot blamed = BlameStackSnapshot.getBlameStackSnapshot("Frontends|App");
		((IntegerAverageGatherer) g.getGathererForBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot)).recordDataPoint(10);
		((IntegerAverageGatherer) g.getGathererForBlameStackSnapshot(blamed)).recordDataPoint(30);
		// One value is harvested per blame stack snapshot. Here the empty snapshot's value comes
		// first and the blamed one second, carrying its snapshot.
		ATimeslicedValue[] values = g.IGatherer_harvestAndReset(15000);
		assertEquals(2, values.length);
		assertEquals(10, ((IntegerTimeslicedValue) values[0]).getValue());
		assertEquals(30, ((IntegerTimeslicedValue) values[1]).getValue());
		assertEquals(blamed, values[1].getBlameStackSnapshot());
	}
}
