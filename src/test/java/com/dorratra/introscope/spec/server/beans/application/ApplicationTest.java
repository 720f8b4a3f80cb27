/*
 * An Application finds an added AgentApplication by the agent's full name, its four parts joined
 * by "|". A different agent or the bare agent name gives null.
 */
package com.dorratra.introscope.spec.server.beans.application;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dorratra.introscope.spec.metric.AgentName;

import org.junit.Test;

public class ApplicationTest {

	@Test
	public void agentApplicationIsFoundByTheAgentsProcessURL() throws Exception {
		AgentName agent = AgentName.getAgentName("SuperDomain", "shop-host", "Tomcat", "Shop Agent");
		AgentApplication shop = new AgentApplication(agent, "Shop", "/shop", "<web-app/>");
		Application application = new Application("Shop");
		application.addAgentApplication(shop);
		assertSame(shop, application.getAgentApplication("SuperDomain|shop-host|Tomcat|Shop Agent"));
		assertNull(application.getAgentApplication("SuperDomain|shop-host|Tomcat|Other Agent"));
		assertNull(application.getAgentApplication("Shop Agent"));
	}
}
