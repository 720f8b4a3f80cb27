/*
 * Listens to the server connection: control requests that add or remove trace filters, switch
 * reporting, or start and stop metrics, plus connect, disconnect and failed cycle notices with a
 * count.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public interface IServerConnectionObserver {
	void agentControlAddTTFilter(ITransactionTraceFilter filter);
	void agentControlRemoveTTFilter(ITransactionTraceFilter filter);
	void agentControlSetReportingState(boolean report);
	void agentControlStartReportingMetric(AgentMetric metric);
	void agentControlStopReportingMetric(AgentMetric metric);
	void serverConnected();
	void serverConnectionCycleFailed(int cycleCount);
	void serverDisconnected();
}
