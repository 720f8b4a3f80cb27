package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a group instrumentation information request.
 */
public interface IGroupInstrumentationInfoNotification extends IBaseDINotification
{
}
