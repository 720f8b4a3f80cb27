/*
 * Declares transaction lifecycle callbacks, each given the agent and a stack element: the first
 * added component at start, each component added or removed, and the last removed one before and
 * after the end.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface ITransactionEventListener {
	void postTransactionEndCallback(com.dorratra.introscope.agent.IAgent agent, IStackElement lastRemoveComponent);
	void preTransactionEndCallback(com.dorratra.introscope.agent.IAgent agent, IStackElement lastRemoveComponent);
	void transactionComponentAddCallback(com.dorratra.introscope.agent.IAgent agent, IStackElement data);
	void transactionComponentRemoveCallback(com.dorratra.introscope.agent.IAgent agent, IStackElement data);
	void transactionStartedCallback(com.dorratra.introscope.agent.IAgent agent, IStackElement firstAddedComponent);
}
