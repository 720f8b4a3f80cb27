/*
 * Checks that VisibilityGapManager's cap counts distinct tracer codes: adding one code as many
 * times as the cap allows still leaves room for another code. clear() before the test and in
 * finally keeps its static state from reaching other tests.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The capped set of methods reported with a visibility gap. */
public class VisibilityGapManagerTest {

	@Test
	public void aMethodReportedAgainDoesNotUseUpTheCap() {
		VisibilityGapManager.clear();
		try {
			// Only code 1 is added, as many times as the cap; had repeats used up the cap, code 2
			// would be refused.
			for (int i = 0; i < DeepTraceConfigurations.fVisibilityGapMaxMethodsReported; i++) {
				VisibilityGapManager.addMethodWithVisibilityGap(1);
			}
			VisibilityGapManager.addMethodWithVisibilityGap(2);
			assertTrue(VisibilityGapManager.methodByTracerCode.containsKey(2));
		} finally {
			VisibilityGapManager.clear();
		}
	}
}
