package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * A head filter that can decide early, from the parameters known at the start of a transaction.
 */
public interface IFailFastTransactionTraceFilter extends ITransactionTraceFilter
{
	/**
	 * TRUE to collect, FALSE to refuse, null when the parameters do not decide yet.
	 */
	public Boolean shouldCollectHead(Map parameters);

	/**
	 * The last word, asked when the head decision stayed open.
	 */
	public boolean shouldCollectFinal();
}
