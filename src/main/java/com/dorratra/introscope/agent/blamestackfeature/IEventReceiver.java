package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/** Receives the event traces (error snapshots, stalls) that blame stacks send. */
public interface IEventReceiver {

	/**
	 * Gets one event trace per call, as a blame stack sends it.
	 */
	void IEventReceiver_receiveEvent(TransactionComponentData event);
}
