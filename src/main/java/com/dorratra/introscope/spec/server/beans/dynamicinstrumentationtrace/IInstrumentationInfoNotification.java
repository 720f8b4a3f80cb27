package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a instrumentation information request.
 */
public interface IInstrumentationInfoNotification extends IBaseDINotification
{
}
