/*
 * Checks that the conditional anchor for a calling class and method, looked up through the static
 * existsAnchor, stays in place across nested starts until as many finishes have run.
 */
package com.dorratra.introscope.agent.trace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConditionalAnchorTracerTest {

	@Test
	public void nestedAnchorsHoldUntilTheOutermostReturns() {
		ConditionalAnchorTracer anchor = new ConditionalAnchorTracer(ASingleMetricTracerFactoryTest.agent(),
				ASingleMetricTracerFactoryTest.listing("name=Anchor&callingClass=demo.Shop&callingMethod=outer"),
				new ProbeIdentification("demo.Shop", "outer", "()V", "demo.Shop"), null);
		anchor.ITracer_startTrace(0, null);
		anchor.ITracer_startTrace(0, null);
		anchor.ITracer_finishTrace(0, null);
		// Two starts and one finish leave one level open, so the anchor still exists; the second
		// finish closes the last level and removes it.
		assertTrue(ConditionalAnchorTracer.existsAnchor("demo.Shop", "outer"));
		anchor.ITracer_finishTrace(0, null);
		assertFalse(ConditionalAnchorTracer.existsAnchor("demo.Shop", "outer"));
	}
}
