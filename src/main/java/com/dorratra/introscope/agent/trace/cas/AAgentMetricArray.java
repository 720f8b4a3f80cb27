package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.Arrays;

/**
 * An array of metrics usable as a map key: equal when the metrics are equal, in order.
 */
public class AAgentMetricArray
{
	private final AgentMetric[] fMetrics;
	private final int fHashCode;

	public AAgentMetricArray(AgentMetric[] metrics)
	{
		// The array is not copied. Changing it after construction alters equality and leaves the
		// cached hash stale.
		fMetrics = metrics;
		// Arrays.hashCode gives 0 for a null array.
		fHashCode = Arrays.hashCode(metrics);
	}

	/**
	 * Wraps an AgentMetric or an AgentMetric[].
	 */
	public static AAgentMetricArray getInstance(Object metric)
	{
		if (metric instanceof AgentMetric[])
			return new AAgentMetricArray((AgentMetric[]) metric);
		// Any other value must be an AgentMetric or the cast throws ClassCastException; null
		// becomes a one-element array holding null.
		return new AAgentMetricArray(new AgentMetric[] { (AgentMetric) metric });
	}

	/**
	 * Throws when the array or one of its metrics is missing.
	 */
	public static void assertNoNullMetric(AAgentMetricArray array)
	{
		if (array == null || array.fMetrics == null)
			throw new AssertionFailureException();
		for (int i = 0; i < array.fMetrics.length; i++)
		{
			if (array.fMetrics[i] == null)
				throw new AssertionFailureException();
		}
	}

	/**
	 * The array itself (an AgentMetric[]), not a copy.
	 */
	public Object[] getMetrics()
	{
		return fMetrics;
	}

	public int hashCode()
	{
		return fHashCode;
	}

	public boolean equals(Object other)
	{
		// Compared element by element with AgentMetric.equals; two null arrays count as equal.
		return other instanceof AAgentMetricArray && Arrays.equals(fMetrics, ((AAgentMetricArray) other).fMetrics);
	}

	public String toString()
	{
		return Arrays.toString(fMetrics);
	}
}
