/*
 * Tests the repository factory on four points: holders of the shared-holder interface get one
 * repository per metric name while a holder that also implements IMetricHolder gets its own; a
 * fluctuating counter keeps running across reads while an interval counter restarts; an invalid
 * name falls back to the given placeholder and a name reused with another type gets the
 * conflicting-type suffix; and metric arrays compare by content as map keys. Holder records the
 * last metric and repository the factory registered with it, which the assertions then inspect.
 */
package com.dorratra.introscope.agent.trace.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class RepositoryFactoryTest
{
	/**
	 * Keeps only the most recent registration, enough for the single-metric calls made here.
	 */
	static class Holder implements ISharedMetricHolder
	{
		AgentMetric fMetric;
		IRepository fRepository;

		public void addMetric(AgentMetric metric, IRepository repository)
		{
			fMetric = metric;
			fRepository = repository;
		}

		public void addMetric(AgentMetric[] metrics, IRepository repository)
		{
			// The array form records just the first metric.
			addMetric(metrics[0], repository);
		}
	}

	/**
	 * Implementing IMetricHolder as well is what makes the factory give this holder a private
	 * repository in the first test; it reports no metrics of its own.
	 */
	static class PrivateHolder extends Holder implements IMetricHolder
	{
		public Iterator getMetrics()
		{
			return Collections.EMPTY_MAP.entrySet().iterator();
		}
	}

	@Test
	public void sharedHoldersShareOneRepositoryPerMetricWhilePrivateHoldersDoNot()
	{
		// A second factory instance finds the repository the first one made, so shared
		// repositories outlive a factory; each test uses names with its own class prefix to stay
		// apart from other tests.
		String name = "RepositoryFactoryTest|Shared:Average Response Time (ms)";
		Holder first = new Holder();
		Holder second = new Holder();
		IRepository repository = new RepositoryFactory(null, false).safeGetIntegerAverageDataAccumulator(name, first);
		// The second factory is built with true rather than false and still returns the same
		// repository for the same name, and registers it with the second holder.
		assertSame(repository, new RepositoryFactory(null, true).safeGetIntegerAverageDataAccumulator(name, second));
		assertSame(repository, second.fRepository);
		assertEquals(name, second.fMetric.getAttributeURL());

		PrivateHolder own = new PrivateHolder();
		IRepository ownRepository = new RepositoryFactory(null, false).safeGetIntegerAverageDataAccumulator(name, own);
		assertNotSame(repository, ownRepository);
		assertSame(ownRepository, own.fRepository);
	}

	@Test
	public void fluctuatingCounterRunsOnAcrossReadsWhileIntervalCounterStartsOver()
	{
		RepositoryFactory factory = new RepositoryFactory(null, true);
		IRepository running = factory.safeGetIntegerFluctuatingCounterDataAccumulator("RepositoryFactoryTest|Running:Count", new PrivateHolder());
		IRepository interval = factory.safeGetLongIntervalCounterDataAccumulator("RepositoryFactoryTest|Interval:Count", new PrivateHolder());
		for (int read = 1; read <= 2; read++)
		{
			// Each pass adds one through the combining updater: the running counter reads 1 then
			// 2, while the interval counter reads 1 both times because each read starts it over.
			running.update(UpdaterFactory.getCombiningUpdater(), 1, 0, 0);
			interval.update(UpdaterFactory.getCombiningUpdater(), 1, 0, 0);
			assertEquals(read, running.read().getValue());
			assertEquals(1, interval.read().getValue());
		}
	}

	@Test
	public void badNamesFallBackToThePlaceholderAndConflictingTypesAreMarked()
	{
		// A name with nothing after its colon is rejected, and the metric comes back under the
		// placeholder name passed as the last argument.
		AgentMetric bad = RepositoryFactory.unSafeGetMetricOfType(null, "RepositoryFactoryTest|Bad:", 1025, KMetricNameConstants.kPlaceHolderIntegerAverageName);
		assertEquals(KMetricNameConstants.kPlaceHolderIntegerAverageName, bad.getAttributeURL());

		String name = "RepositoryFactoryTest|Typed:Count";
		assertEquals(name, RepositoryFactory.unSafeGetMetricOfType(null, name, 8194, "x").getAttributeURL());
		// The same name asked for again with a different type code than before comes back with the
		// conflicting-type suffix appended.
		String conflicting = RepositoryFactory.unSafeGetMetricOfType(null, name, 1025, "x").getAttributeURL();
		assertTrue(conflicting, conflicting.startsWith(name + KMetricNameConstants.kConflictingTypeSuffixPartOne));
	}

	@Test
	public void metricArraysAreMapKeysByContent()
	{
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(null, "RepositoryFactoryTest|Key:Responses Per Interval", 8194, "x");
		Map map = new HashMap();
		// The key made by getInstance from one metric and the one made by the constructor from a
		// one-element array must be equal with equal hash codes for the lookup to find the value.
		map.put(AAgentMetricArray.getInstance(metric), "v");
		assertEquals("v", map.get(new AAgentMetricArray(new AgentMetric[] { metric })));
		assertSame(metric, AAgentMetricArray.getInstance(new AgentMetric[] { metric }).getMetrics()[0]);
		try
		{
			// A null entry must raise AssertionFailureException; fail() runs only if nothing is
			// thrown.
			AAgentMetricArray.assertNoNullMetric(new AAgentMetricArray(new AgentMetric[] { metric, null }));
			fail();
		}
		catch (AssertionFailureException expected)
		{
		}
	}
}
