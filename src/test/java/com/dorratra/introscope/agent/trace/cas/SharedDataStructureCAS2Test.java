/*
 * Checks that the compare-and-swap shared repository, built over an atomic count gatherer, hands
 * back its counts on each read: a consumed-on-read repository starts over after each read, a
 * not-consumed one keeps running. assertReadHandsOnWhatWasCounted is also called by
 * SynchronizedDataStructureTest, so both repository kinds are held to the same checks.
 */
package com.dorratra.introscope.agent.trace.cas;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.trace.hc2.AtomicCountMetricGathererWrapper;

import org.junit.Test;

public class SharedDataStructureCAS2Test
{
	static IRepository newRepository(boolean shouldBeConsumedOnRead)
	{
		return new SharedDataStructureCAS2(new AtomicCountMetricGathererWrapper(shouldBeConsumedOnRead, new DoubleIntInLong(), new DoubleIntInLong()));
	}

	/**
	 * Two counted points per read come back whole each time from the consumed repository, while
	 * the not-consumed one runs on across reads.
	 */
	static void assertReadHandsOnWhatWasCounted(IRepository perInterval, IRepository concurrent)
	{
		for (int read = 1; read <= 2; read++)
		{
			perInterval.update(UpdaterFactory.getCombiningUpdater(), 1, 0, 0);
			perInterval.update(UpdaterFactory.getCombiningUpdater(), 1, 0, 0);
			// The increasing updater raises the count by one per call even with a zero value, as
			// the running read equal to the pass number shows.
			concurrent.update(UpdaterFactory.getIncreasingUpdater(), 0, 0, 0);
			ISharedElement counted = perInterval.read();
			// Two combining updates of 1 give a value of 2 and a count of 2 on each pass, so
			// nothing from the first read carries into the second.
			assertEquals(2, counted.getValue());
			assertEquals(2, counted.getCount());
			assertEquals(read, concurrent.read().getValue());
		}
	}

	@Test
	public void readHandsOnWhatWasCountedAndOnlyAConsumedCountStartsOver()
	{
		assertReadHandsOnWhatWasCounted(newRepository(true), newRepository(false));
	}
}
