/*
 * Drives MetricRecordingAdministrator with FakeAccumulator objects and checks what each timeslice
 * snapshot reports. The first test tracks and untracks metrics between snapshots: new and dead
 * metrics are each reported in one snapshot only, and a metric tracked and untracked between two
 * snapshots appears in neither. The second test shuts metrics off one at a time and all at once,
 * and checks that switched-off accumulators drop out of the snapshot's accumulators. The
 * administrator is built with null for both constructor arguments.
 */
package com.dorratra.introscope.agent.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MetricRecordingAdministratorTest {

	/**
	 * Its only state is the metric and the shut-off flag that the administrator writes through
	 * IDataAccumulator_setShutOff. The other methods return fixed answers: no gatherer, not
	 * constant, always new data, never removed.
	 */
	private static final class FakeAccumulator implements IDataAccumulator {
		final AgentMetric fMetric;
		/**
		 * The tests read this flag to see whether the administrator switched the accumulator off;
		 * it is false until something sets it.
		 */
		boolean fShutOff;

		FakeAccumulator(AgentMetric metric) {
			fMetric = metric;
		}

		public AgentMetric IDataAccumulator_getMetric() {
			return fMetric;
		}

		public IGatherer IDataAccumulator_getGatherer() {
			return null;
		}

		public boolean IDataAccumulator_isConstant() {
			return false;
		}

		public boolean IDataAccumulator_isShutOff() {
			return fShutOff;
		}

		public void IDataAccumulator_setShutOff(boolean isShutOff) {
			fShutOff = isShutOff;
		}

		public void forceMetricToExist(BlameStackSnapshot blameStack) {
		}

		public boolean IDataAccumulator_hasNewData(int timeslices) {
			return true;
		}

		public boolean isRemoved() {
			return false;
		}

		public void setRemoval() {
		}
	}

	/**
	 * Wraps a new metric with the given name in an accumulator and registers it, so each call adds
	 * one tracked metric.
	 */
	private static FakeAccumulator track(MetricRecordingAdministrator admin, String name) throws Exception {
		FakeAccumulator acc = new FakeAccumulator(new AgentMetric(name, 193));
		admin.trackMetric(acc.fMetric, acc);
		return acc;
	}

	/**
	 * Copies the snapshot's enumeration of accumulators into a list, so tests can count the
	 * accumulators or compare them with equals.
	 */
	private static List accumulators(TimesliceMetricSnapshot snapshot) {
		return Collections.list(snapshot.getAccumulators());
	}

	@Test
	public void snapshotsReportNewAndDeadMetricsOnce() throws Exception {
		MetricRecordingAdministrator admin = new MetricRecordingAdministrator(null, null);
		FakeAccumulator a = track(admin, "A|B:C");
		FakeAccumulator b = track(admin, "A|B:D");

		// The first snapshot lists both metrics as new, in the order they were tracked.
		TimesliceMetricSnapshot first = admin.getTimesliceMetricSnapshot(false);
		assertArrayEquals(new AgentMetric[] { a.fMetric, b.fMetric }, first.getNewMetrics());
		assertEquals(2, accumulators(first).size());

		// After A is untracked, the next snapshot names it dead once, reports nothing new and
		// carries only B's accumulator.
		admin.untrackMetric(a.fMetric);
		TimesliceMetricSnapshot second = admin.getTimesliceMetricSnapshot(false);
		assertEquals(0, second.getNewMetrics().length);
		assertArrayEquals(new AgentMetric[] { a.fMetric }, second.getDeadMetrics());
		assertEquals(1, accumulators(second).size());

		// C is tracked and untracked between two snapshots, so it is reported neither as new nor
		// as dead.
		FakeAccumulator c = track(admin, "A|B:E");
		admin.untrackMetric(c.fMetric);
		TimesliceMetricSnapshot third = admin.getTimesliceMetricSnapshot(false);
		assertEquals(0, third.getNewMetrics().length + third.getDeadMetrics().length);

		// With true, the snapshot lists B as new again although the first snapshot already
		// reported it; B is the one metric still tracked.
		assertArrayEquals(new AgentMetric[] { b.fMetric }, admin.getTimesliceMetricSnapshot(true).getNewMetrics());
		assertEquals(1, admin.getMetricCount());
	}

	@Test
	public void shutOffMetricsAndGlobalShutOffStopRecording() throws Exception {
		MetricRecordingAdministrator admin = new MetricRecordingAdministrator(null, null);
		FakeAccumulator a = track(admin, "X:A");
		FakeAccumulator b = track(admin, "X:B");

		// Shutting one metric off sets its accumulator's flag and takes it out of the snapshot,
		// leaving only B.
		admin.shutMetricOff(a.fMetric);
		assertTrue(a.fShutOff && admin.isMetricShutOff(a.fMetric));
		assertEquals(Collections.singletonList(b), accumulators(admin.getTimesliceMetricSnapshot(false)));

		// Global shut-off switches every tracked accumulator off and empties the snapshot. An
		// accumulator tracked while it is on starts out switched off.
		admin.setGlobalShutOff(true);
		assertTrue(b.fShutOff);
		assertEquals(0, accumulators(admin.getTimesliceMetricSnapshot(false)).size());
		FakeAccumulator late = track(admin, "X:C");
		assertTrue(late.fShutOff);

		// Clearing the global shut-off turns B and the late accumulator back on, but A, which was
		// shut off by itself, stays off.
		admin.setGlobalShutOff(false);
		assertFalse(b.fShutOff || late.fShutOff);
		assertTrue(a.fShutOff);

		// The shut-off is kept per metric, not per accumulator: a new accumulator for A's metric
		// is switched off as soon as it is tracked.
		admin.untrackMetric(a.fMetric);
		FakeAccumulator again = new FakeAccumulator(a.fMetric);
		admin.trackMetric(again.fMetric, again);
		assertTrue("a metric the server shut off stays off when tracked again", again.fShutOff);

		// turnOnAllToggles clears the per-metric shut-off that outlived the untrack above.
		admin.turnOnAllToggles();
		assertFalse(again.fShutOff);
	}
}
