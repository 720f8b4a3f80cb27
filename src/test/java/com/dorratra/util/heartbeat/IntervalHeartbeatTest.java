/*
 * Tests IntervalHeartbeat scheduling on real time. Behaviors added with addBehavior run on the
 * heartbeat after start: repeating ones no more often than their period until closed, one-shot
 * ones once, and WaitAndExecuteBehavior ones until execute returns true. Because of that, the
 * checks use ranges rather than exact counts.
 */
package com.dorratra.util.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

public class IntervalHeartbeatTest {

	/**
	 * Only the minimum period differs between tests; the name and a fresh feedback channel are
	 * fixed, and two arguments are null.
	 */
	private static IntervalHeartbeat newHeartbeat(long minimumPeriod) {
		return new IntervalHeartbeat("test", null, new SimpleModuleFeedbackChannel("test"), null, minimumPeriod);
	}

	@Test
	public void permanentBehaviorRunsAtItsPeriodUntilClosed() throws Exception {
		IntervalHeartbeat heartbeat = newHeartbeat(0);
		// The heartbeat fills the list while the test reads it, so both sides lock on the list
		// itself.
		final List times = new ArrayList();
		IRegisteredBehavior behavior = heartbeat.addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long now) {
				synchronized (times) {
					times.add(Long.valueOf(now));
				}
			}
		}, "periodic", true, 60, false);
		// a behavior that throws stays registered and does not stop the others
		IRegisteredBehavior failing = heartbeat.addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long now) {
				throw new IllegalStateException("fails on purpose");
			}
		}, "failing", true, 20, false);
		heartbeat.start();
		// 330 ms at a 60 ms period fits about 5 runs (330 / 60 = 5.5), hence the 3 to 7 range
		// checked below.
		Thread.sleep(330);
		behavior.close();
		int runs;
		synchronized (times) {
			runs = times.size();
			for (int i = 1; i < runs; i++) {
				long gap = ((Long) times.get(i)).longValue() - ((Long) times.get(i - 1)).longValue();
				// 55 rather than 60 leaves a few ms for timer drift between successive timestamps.
				assertTrue("gap " + gap, gap >= 55);
			}
		}
		assertTrue("runs " + runs, runs >= 3 && runs <= 7);
		// The count drops from 2 to 1, so close removed the periodic behavior while the throwing
		// one stayed registered.
		assertEquals(1, heartbeat.getBehaviorCount());
		// No new timestamps after another 100 ms shows that close also stops further runs.
		Thread.sleep(100);
		synchronized (times) {
			assertEquals(runs, times.size());
		}
		failing.close();
	}

	@Test
	public void periodBelowTheMinimumOneShotAndWaitAndExecute() throws Exception {
		IntervalHeartbeat heartbeat = newHeartbeat(100);
		final AtomicInteger fast = new AtomicInteger();
		final AtomicInteger once = new AtomicInteger();
		final AtomicInteger untilDone = new AtomicInteger();
		heartbeat.addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long now) {
				fast.incrementAndGet();
			}
		}, "fast", true, 10, false);
		heartbeat.addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long now) {
				once.incrementAndGet();
			}
		}, "once", false, 10, false);
		// Nothing else adds this behavior, so the constructor registers it; execute returns true
		// on the second call, which ends it.
		new WaitAndExecuteBehavior(heartbeat, 10, "until done") {
			protected boolean execute() {
				return untilDone.incrementAndGet() == 2;
			}
		};
		heartbeat.start();
		Thread.sleep(450);
		// the 10 ms period is kept below the heartbeat's 100 ms minimum
		assertTrue("fast " + fast.get(), fast.get() >= 20);
		assertEquals(1, once.get());
		assertEquals(2, untilDone.get());
		// Only "fast" remains, because the one-shot and wait-and-execute behaviors leave once they
		// are done.
		assertEquals(1, heartbeat.getBehaviorCount());
	}
}
