package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Holds the per-thread flag that marks the current transaction as having had an error.
 */
public class AgentSideErrorTransactionTraceFilter
{
	/**
	 * Set to Boolean.TRUE on a thread once an error is seen in its transaction.
	 */
	public static final ThreadLocal AnyErrorFlag = new ThreadLocal();
}
