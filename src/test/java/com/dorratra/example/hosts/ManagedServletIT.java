package com.dorratra.example.hosts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Servlets written on the servlet base classes, served by an embedded servlet container with
 * Agent.jar on the class path: the first request starts the agent, and the servlets' metrics reach
 * the stand-in manager server, named by class and by package and class.
 */
public class ManagedServletIT {

	private HostedJvm fManager;
	private HostedJvm fHost;

	@After
	public void stopJvms() {
		if (fHost != null)
			fHost.destroy();
		if (fManager != null)
			fManager.destroy();
	}

	@Test
	public void requestsToTheServletsProduceTheirMetrics() throws Exception {
		File directory = HostedJvm.newDirectory("servlet");
		fManager = HostedJvm.manager(directory);
		File profile = HostedJvm.profile(directory, fManager.getPort());
		fHost = new HostedJvm(directory, Arrays.asList("-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(), "-Dcom.dorratra.introscope.agent.agentName=ServletAgent",
				"-cp", HostedJvm.kAgentJar + File.pathSeparator + HostedJvm.kTestClasses + HostedJvm.jars("jetty-", "servlet-api"), "com.dorratra.example.hosts.ManagedServletExample", "120"));
		assertTrue(fHost.output(), fHost.awaitOutput("ManagedServletExample: serving http://127.0.0.1:", 60000));
		String prefix = "TIMESLICE \\S*\\|ServletAgent .*Servlets\\|";
		Pattern byClass = Pattern.compile(prefix + "ManagedServletExample\\$GreetingServlet:Responses Per Interval = [1-9]");
		Pattern byPackage = Pattern.compile(prefix + "com\\.dorratra\\.example\\.hosts\\.ManagedServletExample\\$ClockServlet:Responses Per Interval = [1-9]");
		assertNotNull(fHost.output() + "\n" + fManager.output(), fManager.awaitMatch(byClass, 90000));
		assertNotNull(fManager.output(), fManager.awaitMatch(byPackage, 10000));
		assertTrue(fHost.output(), fHost.output().contains("The agent has started."));
	}
}
