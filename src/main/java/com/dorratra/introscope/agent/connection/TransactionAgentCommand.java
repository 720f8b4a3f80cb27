/*
 * Implements IAgentCommand by passing the array it was built with, unchanged, to the bridge's
 * handleTransactions when the command runs.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

/** Sends a batch of transaction traces (and events) to the server's agent bridge. */
public class TransactionAgentCommand implements IAgentCommand {
	private final IAgentBridgeService fBridge;
	private final TransactionComponentData[] fTransactions;

	public TransactionAgentCommand(IAgentBridgeService bridge, TransactionComponentData[] transactions) {
		fBridge = bridge;
		fTransactions = transactions;
	}

	public void handleAgentCommand() throws Exception {
		// With no bridge, or with a null or empty batch, nothing is sent and the call returns
		// without error.
		if (fBridge != null && fTransactions != null && fTransactions.length > 0) {
			fBridge.handleTransactions(fTransactions);
		}
	}
}
