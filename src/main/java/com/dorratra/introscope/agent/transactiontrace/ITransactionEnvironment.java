/*
 * Declares one argument-free boolean query on the transaction environment, isURLTracingContext.
 */
package com.dorratra.introscope.agent.transactiontrace;

public interface ITransactionEnvironment {
	boolean isURLTracingContext();
}
