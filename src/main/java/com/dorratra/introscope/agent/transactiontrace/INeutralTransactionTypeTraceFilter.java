package com.dorratra.introscope.agent.transactiontrace;

/** Marks a filter whose passing alone neither selects nor samples a transaction. */
public interface INeutralTransactionTypeTraceFilter {
}
