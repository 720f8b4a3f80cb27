package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a temporary instrumentation request.
 */
public interface ITemporaryInstrumentationNotification extends IBaseDINotification
{
}
