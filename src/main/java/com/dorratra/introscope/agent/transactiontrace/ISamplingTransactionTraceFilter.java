package com.dorratra.introscope.agent.transactiontrace;

/** Marks a filter that samples transactions rather than selecting them. */
public interface ISamplingTransactionTraceFilter {
}
