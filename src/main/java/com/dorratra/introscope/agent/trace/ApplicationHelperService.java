package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.trace.ejb.EjbHelper;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.trace.servlet.ServletRequestHelper;

import java.util.Map;

/**
 * Hands the servlet and EJB helpers to their factories at the agent's start: the "service synch"
 * plugin of the helper extension jar (target/ext/Agent-helpers.jar, found through
 * introscope.agent.extensions.directory). The helpers are thus read through the extension's class
 * loader, which the application's loaders do not reach, and each factory defines them over the
 * application's loader.
 */
public class ApplicationHelperService implements IAgentService {

	/**
	 * Only sets static state on the factories; the agent and parameters go unused.
	 */
	public void IAgentService_startService(IAgent agent, Map parameters) {
		// Each factory receives both the helper class and its name, which must be kept in step.
		ServletHelperFactory.setHelperClass(ServletRequestHelper.class);
		ServletHelperFactory.setHelperClasses(new String[] { ServletRequestHelper.class.getName() });
		EjbHelperFactory.setHelperClass(EjbHelper.class);
		EjbHelperFactory.setHelperClasses(new String[] { EjbHelper.class.getName() });
	}
}
