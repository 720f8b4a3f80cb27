/*
 * Common callback type through which a dynamic instrumentation result reaches its handler.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Receives the result of a dynamic instrumentation request.
 */
public interface IBaseDINotification
{
	/**
	 * Receives one result; the declared ConnectionException lets an implementation pass on a
	 * connection failure.
	 */
	public void executeOnResult(DynamicInstrumentationResult result) throws ConnectionException;
}
