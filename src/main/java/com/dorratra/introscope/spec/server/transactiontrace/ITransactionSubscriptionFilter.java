package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Decides on a finished transaction whether it is wanted.
 */
public interface ITransactionSubscriptionFilter
{
	/**
	 * True when the transaction rooted at the given component passes this filter.
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root);
}
