/*
 * Tests DataAccumulatorFactory with a tracker that keeps the accumulators it is given in a list,
 * and a feedback channel that answers every call with false or null. Each test gets a new factory
 * and a fresh metric prefix. It asks for accumulators by name, records data through them and
 * harvests it through their gatherers. The cases are a repeated name, the same name asked for with
 * another type, a name after removal, an accumulator while shut off, and constants.
 */
package com.dorratra.introscope.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DataAccumulatorFactoryTest {
	/**
	 * Holds the accumulators in the order the factory tracked them, minus any it untracked; the
	 * tests read both the list's size and its positions.
	 */
	private final List fTracked = new ArrayList();
	private DataAccumulatorFactory fFactory;
	/**
	 * It is static so that it keeps counting across test instances, since JUnit builds a new
	 * instance for each test.
	 */
	private static int sCounter;
	private String fPrefix;

	@Before
	public void setUp() {
		// Any feedback method returns false if its return type is boolean, and null otherwise.
		IModuleFeedbackChannel feedback = (IModuleFeedbackChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IModuleFeedbackChannel.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		IDataAccumulatorTracker tracker = new IDataAccumulatorTracker() {
			public void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator) {
				fTracked.add(accumulator);
			}

			public void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator) {
				fTracked.remove(accumulator);
			}
		};
		fFactory = new DataAccumulatorFactory(tracker, feedback, null);
		// metric names are global, so every test uses its own resource
		fPrefix = "Test" + (sCounter++) + "|Resource:";
	}

	@Test
	public void sameNameGivesTheSameTrackedAccumulatorWhoseGathererHarvestsTheData() {
		IIntegerAverageDataAccumulator acc = fFactory.safeGetIntegerAverageDataAccumulator(fPrefix + "Average Response Time (ms)");
		assertSame(acc, fFactory.safeGetIntegerAverageDataAccumulator(fPrefix + "Average Response Time (ms)"));
		assertEquals(1, fTracked.size());
		assertEquals(fPrefix + "Average Response Time (ms)", acc.IDataAccumulator_getMetric().getAttributeURL());

		// The average of 100 and 200 is (100 + 200) / 2 = 150, over two data points;
		// harvestAndReset hands back that slice.
		acc.IIntegerAggregatingDataAccumulator_recordDataPoint(100);
		acc.IIntegerAggregatingDataAccumulator_recordDataPoint(200);
		ATimeslicedValue[] values = acc.IDataAccumulator_getGatherer().IGatherer_harvestAndReset(System.currentTimeMillis());
		assertEquals(150, ((IntegerTimeslicedValue) values[0]).getValue());
		assertEquals(2, values[0].getDataPointCount());
	}

	@Test
	public void typeConflictFallsBackToAConflictingTypeMetricOrThrowsForTheUnsafeGetter() {
		String name = fPrefix + "Errors Per Interval";
		fFactory.safeGetIntegerAverageDataAccumulator(name);
		// The name is already taken as an integer average, so the safe getter for a long counter
		// returns an accumulator under the name with the conflict suffix added, instead of
		// failing.
		ILongIntervalCounterDataAccumulator other = fFactory.safeGetLongIntervalCounterDataAccumulator(name);
		assertEquals(name + " (conflicting type kUnderlyingType_Long )", other.IDataAccumulator_getMetric().getAttributeURL());
		try {
			// The getter without "safe" in its name reports the same conflict by throwing
			// ESEException.
			fFactory.getLongIntervalCounterDataAccumulator(name);
			fail("type conflict not reported");
		} catch (ESEException expected) {
		}
	}

	@Test
	public void removedAccumulatorIsReplacedAndTheRemovalKeyChanges() {
		String name = fPrefix + "Average Response Time (ms)";
		IIntegerAverageDataAccumulator acc = fFactory.safeGetIntegerAverageDataAccumulator(name);
		// The key is read before setRemoval so that the change removal causes can be seen
		// afterwards.
		int key = DataAccumulatorFactory.getRemovalMetricKey();
		// Marking an accumulator for removal also shuts it off.
		acc.setRemoval();
		assertTrue(acc.IDataAccumulator_isShutOff());
		// The next request for the name builds a new accumulator under the same name and tracks it
		// next to the old one, which is why two are tracked.
		IIntegerAverageDataAccumulator replacement = fFactory.safeGetIntegerAverageDataAccumulator(name);
		assertNotSame(acc, replacement);
		assertEquals(name, replacement.IDataAccumulator_getMetric().getAttributeURL());
		assertFalse(replacement.isRemoved());
		assertTrue(key != DataAccumulatorFactory.getRemovalMetricKey());
		assertEquals(2, fTracked.size());
	}

	@Test
	public void shutOffAccumulatorRecordsNothingAndTurnedOnStartsAFreshSlice() {
		ILongIntervalCounterDataAccumulator count = fFactory.safeGetLongIntervalCounterDataAccumulator(fPrefix + "Responses Per Interval");
		// Three incidents are recorded, one is dropped while shut off, then two are recorded. The
		// harvest is 2, not 5 or 6, so turning the accumulator back on starts a fresh slice and
		// loses the three recorded before.
		count.ILongIntervalCounterDataAccumulator_addBatchIncidents(3);
		count.IDataAccumulator_setShutOff(true);
		count.ILongIntervalCounterDataAccumulator_addSingleIncident();
		count.IDataAccumulator_setShutOff(false);
		count.ILongIntervalCounterDataAccumulator_addBatchIncidents(2);
		ATimeslicedValue[] values = count.IDataAccumulator_getGatherer().IGatherer_harvestAndReset(System.currentTimeMillis());
		assertEquals(2, ((LongTimeslicedValue) values[0]).getValue());
	}

	@Test
	public void integerConstantIsCreatedOnceAndStringConstantHoldsOnlyItsLastValue() throws Exception {
		// A constant name can be created only once; the second create throws
		// AccumulatorAlreadyExistsException.
		fFactory.createIntegerConstantDataAccumulator(fPrefix + "Limit", 5);
		try {
			fFactory.createIntegerConstantDataAccumulator(fPrefix + "Limit", 5);
			fail("second constant created");
		} catch (AccumulatorAlreadyExistsException expected) {
		}
		// The integer constant is the only accumulator tracked so far in this test.
		IDataAccumulator constant = (IDataAccumulator) fTracked.get(0);
		assertTrue(constant.IDataAccumulator_isConstant());
		// A constant's gatherer still harvests its value, here 5.
		ATimeslicedValue[] values = constant.IDataAccumulator_getGatherer().IGatherer_harvestAndReset(System.currentTimeMillis());
		assertEquals(5, ((IntegerTimeslicedValue) values[0]).getValue());

		// The second call updates the string constant tracked at index 1 instead of adding one,
		// and its harvest holds a single value, the last one set.
		fFactory.safeGetStringConstantDataAccumulator(fPrefix + "type", "Aging");
		fFactory.safeGetStringConstantDataAccumulator(fPrefix + "type", "Aging, Capped");
		values = ((IDataAccumulator) fTracked.get(1)).IDataAccumulator_getGatherer().IGatherer_harvestAndReset(System.currentTimeMillis());
		assertEquals(1, values.length);
		assertEquals("Aging, Capped", ((StringTimeslicedValue) values[0]).getString());
	}
}
