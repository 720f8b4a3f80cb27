/*
 * Checks that a start recorded before initialize does not count toward the entry point candidate's
 * depth, so the single start and finish made after initialize complete its transaction and leave
 * the stack entry count at zero.
 */
package com.dorratra.introscope.agent.trace.intelligent.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The entry point candidate's depth count, which decides when its transaction completes. */
public class FrontendCandidateTest {

	@Test
	public void aStartBeforeInitializeDoesNotKeepTheNextTransactionFromCompleting() {
		FrontendCandidate candidate = new FrontendCandidate(null, null);
		candidate.reset();
		// This start comes before initialize; had it counted, one level would still be open after
		// the later finish and the transaction would not complete.
		candidate.IMethodTracer_startTrace();
		candidate.initialize(7);
		candidate.IMethodTracer_startTrace();
		candidate.IMethodTracer_finishTrace();
		assertTrue(candidate.hasCompletedTransaction());
		assertEquals(0, candidate.getStackEntryCount());
	}
}
