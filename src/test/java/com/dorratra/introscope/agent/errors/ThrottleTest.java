/*
 * Tests Throttle, built over an IntervalHeartbeat and a feedback channel whose warnings are
 * captured in fWarnings. request grants up to the limit within a period, and running the throttle
 * as a heartbeat runnable starts a new period.
 */
package com.dorratra.introscope.agent.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The error snapshot throttle: at most the limit per period, one warning per period, a new period starts from zero. */
public class ThrottleTest {

	/**
	 * A field of the instance, and JUnit makes a new instance for each test, so warnings never
	 * leak from one test into the next.
	 */
	private final List fWarnings = new ArrayList();

	private Throttle newThrottle(int limit) {
		SimpleModuleFeedbackChannel feedback = new SimpleModuleFeedbackChannel("test") {
			public void warn(String message) {
				fWarnings.add(message);
			}
		};
		return new Throttle(new IntervalHeartbeat("test", null, feedback, null), feedback, limit);
	}

	@Test
	public void limitPerPeriodWarnsOnceAndResetsWithThePeriod() {
		Throttle throttle = newThrottle(3);
		for (int i = 0; i < 3; i++)
			assertTrue("request " + i, throttle.request());
		// After three grants the throttle reports that it is full.
		assertFalse(throttle.peekIsOK());
		assertFalse(throttle.request());
		assertFalse(throttle.request());
		// Two refusals produce a single warning.
		assertEquals(1, fWarnings.size());
		assertTrue((String) fWarnings.get(0), ((String) fWarnings.get(0)).contains("more than 3 have occurred"));

		// the heartbeat's clear behavior starts the next period
		throttle.ITimestampedRunnable_execute(System.currentTimeMillis());
		assertTrue(throttle.peekIsOK());
		assertTrue(throttle.request());
	}

	@Test
	public void aRaisedLimitAppliesWithinThePeriod() {
		Throttle throttle = newThrottle(1);
		assertTrue(throttle.request());
		assertFalse(throttle.request());
		// Refused requests count too: granted, refused and then granted again reaches three, so
		// the next request is refused.
		throttle.setThrottle(3);
		assertTrue(throttle.request());
		assertFalse(throttle.request());
	}
}
