package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * A filter that keeps per-transaction state between its head and final decisions.
 */
public interface IStatefulTransactionTraceFilter extends ITransactionTraceFilter
{
	/**
	 * Returns fresh state for one transaction, reusing the given object when it is not null.
	 */
	public Object initializeFilterState(Object reusableStatusObject);

	/**
	 * TRUE, FALSE or null to defer; state is the object from initializeFilterState.
	 */
	public Boolean shouldCollectHead(Map parameters, Object state);

	public boolean shouldCollectFinal(Object state);
}
