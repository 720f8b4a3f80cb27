/*
 * Feeds Directives four trace lines, each with one defect, and a SkipPackage line, and checks that
 * only the skip rule is kept.
 */
package com.dorratra.introscope.agent.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DirectivesTest {

	@Test
	public void linesThatWouldBreakTheTracerEncodingAreRejected() throws Exception {
		Directives d = ProbeInserterTest.directives("TraceOneMethodOfClass: a.B m MethodTimer \"A,B:Time\"\n"
				+ "TraceOneMethodOfClass: a.B m MethodTimer \"A:Time\n"
				+ "TraceOneMethodOfClass: a.B m MethodTimer \"A:Time\" useblame\n"
				+ "TraceOneMethodOfClass: a..B m MethodTimer \"A:Time\"\n"
				+ "SkipPackage: a.b\n");
		assertEquals(1, d.size());
		assertTrue(d.isEmpty());
		// Skipping works on whole package segments: a/b/c/D lies under a.b, but a/bc/D does not.
		assertTrue(d.isSkipped("a/b/c/D") && !d.isSkipped("a/bc/D"));
	}
}
