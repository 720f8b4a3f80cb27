/*
 * Tests the static filter set of FilterController. Adding a threshold filter makes both dynamic
 * and tail filters present. A copy with another threshold removes nothing, while an equal copy
 * removes both.
 */
package com.dorratra.introscope.agent.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;

import org.junit.Test;

/** A trace session ends by the server sending the session's filter again: an equal copy removes it. */
public class FilterControllerSessionTest {

	@Test
	public void sessionFilterIsRemovedByAnEqualCopy() {
		FilterController.addFilter(new ThresholdTransactionTraceFilter(100));
		assertTrue(FilterController.getDynamicFilterPresence() && FilterController.getTailFilterPresence());
		// A threshold of 200 is not equal to 100, so the filter stays.
		FilterController.removeFilter(new ThresholdTransactionTraceFilter(200));
		assertTrue(FilterController.getDynamicFilterPresence());
		FilterController.removeFilter(new ThresholdTransactionTraceFilter(100));
		assertFalse(FilterController.getDynamicFilterPresence() || FilterController.getTailFilterPresence());
	}
}
