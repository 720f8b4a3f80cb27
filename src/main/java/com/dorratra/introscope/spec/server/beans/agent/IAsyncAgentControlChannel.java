package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Commands the server sends to the agent without waiting for an answer.
 */
public interface IAsyncAgentControlChannel
{
	/**
	 * Like every method here, it returns without waiting for the agent's reaction.
	 */
	public void startSendingData();

	public void handleAckRefreshConnection();

	public void setActualName(String name);

	public void setReportingState(boolean isEnabled);

	/**
	 * isOff true shuts the metric off; false turns it back on.
	 */
	public void setMetricShutoff(AgentMetric metric, boolean isOff);

	/**
	 * add false takes the filter away again.
	 */
	public void updateTTFilter(ITransactionTraceFilter filter, boolean add);
}
