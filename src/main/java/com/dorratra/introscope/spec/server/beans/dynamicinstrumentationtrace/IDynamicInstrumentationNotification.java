package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a dynamic instrumentation request.
 */
public interface IDynamicInstrumentationNotification extends IBaseDINotification
{
}
