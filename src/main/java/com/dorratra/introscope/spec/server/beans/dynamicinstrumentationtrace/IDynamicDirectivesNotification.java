package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

/**
 * Receives the results of a dynamic directives request.
 */
public interface IDynamicDirectivesNotification extends IBaseDINotification
{
}
