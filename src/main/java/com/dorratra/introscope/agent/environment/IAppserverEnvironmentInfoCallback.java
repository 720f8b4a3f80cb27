/*
 * Asks the app server for the agent name; a failure is either temporary or permanent.
 */
package com.dorratra.introscope.agent.environment;

public interface IAppserverEnvironmentInfoCallback {
	String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedPermanentlyException, CallbackFailedTemporarilyException;
}
