package com.dorratra.introscope.spec.agent.beans.autotracing;

/**
 * Defines a trigger for auto-tracing.  When tripped, auto-tracing will turn on.
 * 
 */
public interface IAutoTracingTrigger
{

}
