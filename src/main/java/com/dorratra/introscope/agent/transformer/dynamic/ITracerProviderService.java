package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Marker for a service that supplies tracers to dynamic instrumentation.
 */
public interface ITracerProviderService {
}
