package com.dorratra.introscope.agent.trace;

/**
 * Marks tracer factories whose tracers keep no state between invocations.
 */
public interface ICacheableInvocationDataTracerFactory {
}
