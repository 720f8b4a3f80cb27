package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Marker interface for if you also want to receive subsets of the Legacy
 * transaction trace set (ie. just "harvest").
 * This is a marker interface
 * (no customized functionality for a trace filter)
 */
public interface ILegacyTransactionTraceFilter 
{

}
