package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

/** An agent service, started once by the service administrator (built in, or a "service" plugin). */
public interface IAgentService {

	/** The service interface version the service is written for; only the current one is started. */
	default int IAgentService_getServiceVersion() {
		// A service that does not override this is taken to be written for the current version.
		return ServiceAdministrator.kCurrentAgentServiceVersion;
	}

	void IAgentService_startService(IAgent agent, Map parameters) throws Exception;
}
