package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * A tail filter that can judge a transaction from the parameters known at its end.
 */
public interface ITailParameterTransactionTraceFilter
{
	/**
	 * True when the parameters known at the end let the transaction pass.
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters);
}
