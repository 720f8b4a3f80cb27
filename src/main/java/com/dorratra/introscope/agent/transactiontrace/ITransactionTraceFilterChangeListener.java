/*
 * Receives session trace filter changes: each filter added or removed, and an argument-free reset.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public interface ITransactionTraceFilterChangeListener {
	void sessionFilterAdd(ITransactionTraceFilter transactionTraceFilter);
	void sessionFilterRemove(ITransactionTraceFilter transactionTraceFilter);
	void sessionFilterReset();
}
