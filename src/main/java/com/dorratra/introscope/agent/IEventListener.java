/*
 * Single callback that is handed the root component of a transaction trace.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface IEventListener {
	void noticeEvent(TransactionComponentData root);
}
