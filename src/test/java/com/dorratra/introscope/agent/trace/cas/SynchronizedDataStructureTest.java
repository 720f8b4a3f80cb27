/*
 * Runs the same read checks against the synchronized repository over plain count gatherers, the
 * per-interval one consumed on read and the running one not.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;

import org.junit.Test;

public class SynchronizedDataStructureTest
{
	@Test
	public void readHandsOnWhatWasCountedAndOnlyAConsumedCountStartsOver()
	{
		SharedDataStructureCAS2Test.assertReadHandsOnWhatWasCounted(
				new SynchronizedDataStructure(CountMetricGathererWrapper.getFactory(true)),
				new SynchronizedDataStructure(CountMetricGathererWrapper.getFactory(false)));
	}
}
