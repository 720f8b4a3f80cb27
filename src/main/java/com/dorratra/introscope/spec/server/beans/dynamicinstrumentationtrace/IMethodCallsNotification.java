package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a method calls request.
 */
public interface IMethodCallsNotification extends IBaseDINotification
{
}
