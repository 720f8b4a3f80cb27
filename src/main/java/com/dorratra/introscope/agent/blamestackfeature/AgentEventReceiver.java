/*
 * Singleton receiver that passes each event to the agent's queue. When no agent is available, the
 * error goes to AgentShim's handler and the event is not queued.
 */
package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/** Queues events on the agent, which reports them with the transaction traces. */
public class AgentEventReceiver implements IEventReceiver {
	public static final IEventReceiver INSTANCE = new AgentEventReceiver();

	/**
	 * Private, so INSTANCE is the only instance.
	 */
	private AgentEventReceiver() {
	}

	public void IEventReceiver_receiveEvent(TransactionComponentData event) {
		try {
			AgentShim.getAgent().IAgent_queueEvent(event);
		} catch (AgentNotAvailableException e) {
			AgentShim.handleError("Unable to queue an event: the agent is not available", e);
		}
	}
}
