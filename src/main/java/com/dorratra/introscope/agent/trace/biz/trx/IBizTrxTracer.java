package com.dorratra.introscope.agent.trace.biz.trx;

/**
 * Marks the business transaction tracers.
 */
public interface IBizTrxTracer {
}
