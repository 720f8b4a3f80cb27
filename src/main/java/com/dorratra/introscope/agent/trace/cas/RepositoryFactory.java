package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.hc2.AverageMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.TypeInquisitor;

/**
 * The repository counterpart of DataAccumulatorFactory: makes the metric of a name and type and a
 * repository gathering it, and hands both to the metric holder. A holder that is an IMetricHolder
 * is harvested through itself; any other holder's repository is shared through the transaction
 * structure's global gatherers, so every tracer reporting one metric updates one repository.
 */
public class RepositoryFactory
{
	/**
	 * These are metric type codes passed to AgentMetric.getUniqueNameAgentMetric, and each must be
	 * the code that class uses for the same type.
	 */
	static final int	kIntegerAverageType				= 1025;
	static final int	kIntegerFluctuatingCounterType	= 257;
	static final int	kLongAverageType				= 1026;
	static final int	kLongIntervalCounterType		= 8194;

	private final boolean	fHighConcurrency;

	/**
	 * The metrics are gathered by repositories, not by accumulators of the given factory.
	 * @param highConcurrency true stripes each repository to lower contention between threads
	 */
	public RepositoryFactory(DataAccumulatorFactory factory, boolean highConcurrency)
	{
		fHighConcurrency = highConcurrency;
	}

	public IRepository safeGetIntegerAverageDataAccumulator(String name, ISharedMetricHolder holder)
	{
		return safeGet(name, kIntegerAverageType, KMetricNameConstants.kPlaceHolderIntegerAverageName,
				AverageMetricGathererWrapper.getFactory(true), holder);
	}

	public IRepository safeGetLongAverageDataAccumulator(String name, ISharedMetricHolder holder)
	{
		return safeGet(name, kLongAverageType, KMetricNameConstants.kPlaceHolderLongAverageName,
				AverageMetricGathererWrapper.getFactory(true), holder);
	}

	/**
	 * The count survives the interval (not consumed on read).
	 */
	public IRepository safeGetIntegerFluctuatingCounterDataAccumulator(String name, ISharedMetricHolder holder)
	{
		return safeGet(name, kIntegerFluctuatingCounterType, KMetricNameConstants.kPlaceHolderIntegerFluctuatingCounterName,
				CountMetricGathererWrapper.getFactory(false), holder);
	}

	public IRepository safeGetLongIntervalCounterDataAccumulator(String name, ISharedMetricHolder holder)
	{
		return safeGet(name, kLongIntervalCounterType, KMetricNameConstants.kPlaceHolderLongIntervalCounterName,
				CountMetricGathererWrapper.getFactory(true), holder);
	}

	/**
	 * When striped, the stripe count is at least 1 even if the default number of stripes is 0 or
	 * negative.
	 */
	private IRepository safeGet(String name, int type, String placeHolderName, ISharedElement instancer, ISharedMetricHolder holder)
	{
		// No agent is passed, so naming problems are not reported here, though a bad name still
		// yields a fallback metric.
		AgentMetric metric = unSafeGetMetricOfType(null, name, type, placeHolderName);
		// a count that survives the interval needs a repository whose read keeps it
		IRepository repository = !instancer.shouldBeConsumendOnRead() ? (IRepository) new SharedDataStructure3(instancer)
				: new SharedDataStructure4(instancer, fHighConcurrency ? Math.max(1, WilyTransactionStructure.fDefaultNumberOfStripes) : 1);
		// a refused metric (kNullAgentMetric) is never harvested, so its repository is not shared
		if (!(holder instanceof IMetricHolder) && metric != AgentMetric.kNullAgentMetric)
			repository = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(metric, repository);
		// Every metric goes to the holder, including kNullAgentMetric, together with the
		// repository that is returned.
		holder.addMetric(metric, repository);
		// This may be a repository registered earlier for the same metric rather than the one just
		// made.
		return repository;
	}

	/**
	 * The metric of that name and type. A badly formed name gives the placeholder metric, a name
	 * already used with another type gives the name marked as conflicting; kNullAgentMetric when
	 * even that fails. The agent, when given, is told of the problem.
	 */
	public static AgentMetric unSafeGetMetricOfType(IAgent agent, String name, int type, String placeHolderName)
	{
		try
		{
			// A null result from the lookup is treated like a refusal and becomes
			// kNullAgentMetric.
			return nonNull(AgentMetric.getUniqueNameAgentMetric(name, type));
		}
		catch (BadlyFormedNameException e)
		{
			warn(agent, "Badly formed metric name \"" + name + "\": " + e.getMessage());
			// Falls back to the placeholder name, using the same type.
			return fallback(placeHolderName, type);
		}
		catch (ConflictingTypesException e)
		{
			warn(agent, "Metric \"" + name + "\" already exists with another type: " + e.getMessage());
			// The type's name is placed between the two suffix parts, so the conflicting metric
			// gets a name distinct from the one already registered.
			return fallback(name + KMetricNameConstants.kConflictingTypeSuffixPartOne + TypeInquisitor.getName(type)
					+ KMetricNameConstants.kConflictingTypeSuffixPartTwo, type);
		}
	}

	private static AgentMetric fallback(String name, int type)
	{
		try
		{
			return nonNull(AgentMetric.getUniqueNameAgentMetric(name, type));
		}
		catch (Exception e)
		{
			// Any failure of the fallback, including a bad placeholder name, ends here, so callers
			// never receive null from naming.
			return AgentMetric.kNullAgentMetric;
		}
	}

	private static AgentMetric nonNull(AgentMetric metric)
	{
		return metric == null ? AgentMetric.kNullAgentMetric : metric;
	}

	private static void warn(IAgent agent, String message)
	{
		// Without an agent the warning is dropped.
		if (agent != null)
			agent.IAgent_getModuleFeedback().warn(message);
	}
}
