package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Updates the metrics of a transaction element when a trace starts or ends on it.
 */
public interface IMetricUpdater
{
	/**
	 * Start and end both receive the tracer index and stack element of the trace.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element);
	public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element);
}
