package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.spec.metric.AgentMetric;

/**
 * Receives the metric(s) and the repository that gathers them.
 */
public interface ISharedMetricHolder
{
	public void addMetric(AgentMetric metric, IRepository repository);
	/**
	 * The array form registers several metrics under one shared repository.
	 */
	public void addMetric(AgentMetric[] metrics, IRepository repository);
}
