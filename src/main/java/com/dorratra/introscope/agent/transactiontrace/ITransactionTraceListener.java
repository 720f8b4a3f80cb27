/*
 * Receives a reported transaction as one root TransactionComponentData object.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface ITransactionTraceListener {
	void ITransactionTraceListener_reportTransaction(TransactionComponentData root);
}
