/*
 * Checks that a failing Assertion.wilyAssert, with assertions disabled, returns normally. It is
 * reported once per call site as a DEBUG event on the log4j logger "IntroscopeAgent.Assertion".
 */
package com.dorratra.wilyassert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class AssertionTest {

	@Test
	public void failedAssertionIsReportedOncePerCallSiteAndDoesNotThrow() {
		// The one-element array lets the anonymous appender count into a value the test can read.
		final int[] count = new int[1];
		final AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.DEBUG) count[0]++;
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		final Logger logger = Logger.getLogger("IntroscopeAgent.Assertion");
		final Level level = logger.getLevel();
		logger.addAppender(capture);
		// DEBUG lets the reports reach the appender; the finally block restores the level and
		// removes the appender.
		logger.setLevel(Level.DEBUG);
		try {
			assertFalse(Assertion.isEnabled());
			for (int i = 0; i < 3; i++) {
				Assertion.wilyAssert(false);
			}
			Assertion.wilyAssert(true);
			Assertion.wilyFail("another site");
			// Three failures at the loop's single site count once, the passing call not at all,
			// and wilyFail once, giving 2.
			assertEquals(2, count[0]);
		} finally {
			logger.removeAppender(capture);
			logger.setLevel(level);
		}
	}
}
