package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;

import java.io.IOException;

/**
 * Service through which the server sends directives to the agent at run time.
 */
public interface IAgentDynamicDirectivesService
{
	/**
	 * Adds the directive file (a name.pbd without a directory): refused with an IOException when
	 * the agent cannot take it; else the loaded classes the directives change are redefined and the
	 * DynamicDirectivesResult goes to the notification.
	 */
	public void addDynamicDirectives(String fileName, byte[] directives, DynamicDirectivesNotification notification) throws IOException;
}
