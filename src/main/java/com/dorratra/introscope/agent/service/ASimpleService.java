package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.HashMap;
import java.util.Map;

/** A named built-in agent service; subclasses do their work in doStartService. */
public abstract class ASimpleService implements IAgentService {
	private final String fName;

	public ASimpleService(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public int IAgentService_getServiceVersion() {
		return ServiceAdministrator.kCurrentAgentServiceVersion;
	}

	/** Queues the start of this service on the agent's shared asynchronous queue. */
	public void registerAsync(IAgent agent, ServiceAdministrator administrator) {
		// Built-in services start with an empty parameter map.
		administrator.registerServiceAsync(agent, getName(), this, new HashMap());
	}

	/**
	 * This is final so the verbose start message always comes before the subclass work. Exceptions
	 * from doStartService go to the caller.
	 */
	public final void IAgentService_startService(IAgent agent, Map parameters) throws Exception {
		agent.IAgent_getModuleFeedback().verbose("Starting agent service " + getName());
		doStartService(agent, parameters);
	}

	protected abstract void doStartService(IAgent agent, Map parameters) throws Exception;
}
