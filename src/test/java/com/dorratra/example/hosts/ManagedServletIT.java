package com.dorratra.example.hosts;

import static org.junit.Assert.assertEquals;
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
 * the stand-in manager server, named by class and by package and class. Plain servlets under
 * -javaagent with the servlet directives: metrics per application and URL, and the 404 counted.
 * The EJB directives on beans given their contexts as a container would: their methods named after
 * the remote interfaces that the two context tracers find, with counts that follow the calls.
 */
public class ManagedServletIT {

	private HostedJvm fManager;
	private HostedJvm fHost;

	/**
	 * Both fields stay null if the test failed before starting them.
	 */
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
		// No -javaagent here. Agent.jar is only on the class path, with the Jetty and servlet API
		// jars taken from the test class path.
		fHost = new HostedJvm(directory, Arrays.asList("-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(), "-Dcom.dorratra.introscope.agent.agentName=ServletAgent",
				"-cp", HostedJvm.kAgentJar + File.pathSeparator + HostedJvm.kTestClasses + HostedJvm.jars("jetty-", "servlet-api"), "com.dorratra.example.hosts.ManagedServletExample", "120"));
		assertTrue(fHost.output(), fHost.awaitOutput("ManagedServletExample: serving http://127.0.0.1:", 60000));
		String prefix = "TIMESLICE \\S*\\|ServletAgent .*Servlets\\|";
		Pattern byClass = Pattern.compile(prefix + "ManagedServletExample\\$GreetingServlet:Responses Per Interval = [1-9]");
		Pattern byPackage = Pattern.compile(prefix + "com\\.dorratra\\.example\\.hosts\\.ManagedServletExample\\$ClockServlet:Responses Per Interval = [1-9]");
		// 90 s covers the 15 s naming wait. The per-package metric then gets a shorter wait, since
		// reporting has already begun.
		assertNotNull(fHost.output() + "\n" + fManager.output(), fManager.awaitMatch(byClass, 90000));
		assertNotNull(fManager.output(), fManager.awaitMatch(byPackage, 10000));
		// Checked last, once the metrics show the agent running.
		assertTrue(fHost.output(), fHost.output().contains("The agent has started."));
	}

	@Test
	public void theServletDirectivesReportEachApplicationsURLsAndTheErrorStatus() throws Exception {
		runUnderTheAgent("servlet.pbd", "ServletFrontendsExample", "jetty-", "servlet-api");
		// Sums over all intervals, so the counts hold however the calls split across timeslices.
		assertEquals(fManager.output(), 6, fManager.sum("Frontends|Apps|/shop|URLs|/shop/orders:Responses Per Interval"));
		assertEquals(fManager.output(), 3, fManager.sum("Frontends|Apps|/status|URLs|/status:Responses Per Interval"));
		assertEquals(fManager.output(), 1, fManager.sum("Frontends|HTTP Errors:Errors Per Interval"));
	}

	@Test
	public void theEjbDirectivesNameBeanMethodsAfterTheirRemoteInterfaces() throws Exception {
		runUnderTheAgent("ejb.pbd", "EjbContainerExample", "ejb-api", "transaction-api");
		// The $ in the name is matched literally, because sum quotes the metric.
		assertEquals(fManager.output(), 5, fManager.sum("EJB|Session|EjbContainerExample$Orders|placeOrder:Responses Per Interval"));
		assertEquals(fManager.output(), 2, fManager.sum("EJB|Entity|EjbContainerExample$Stock|reserve:Responses Per Interval"));
	}

	/** The example under -javaagent with the directive file and the jars named by the words; it does its part once the agent is connected, and ends. */
	private void runUnderTheAgent(String directives, String example, String... jars) throws Exception {
		File directory = HostedJvm.newDirectory(example);
		fManager = HostedJvm.manager(directory);
		File profile = HostedJvm.profile(directory, fManager.getPort(), directives);
		// Agent.jar is not on -cp, because -javaagent puts it on the system class path.
		fHost = new HostedJvm(directory, Arrays.asList("-javaagent:" + HostedJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(),
				"-cp", HostedJvm.kTestClasses + HostedJvm.jars(jars), "com.dorratra.example.hosts." + example, "-", "10"));
		// The example is told to go only once the manager prints READY.
		assertTrue(fManager.output(), fManager.awaitOutput("READY", 60000));
		fHost.send("go");
		// The sums are read after the example has exited with 0 within 60 s.
		assertEquals(fHost.output(), 0, fHost.awaitExit(60));
	}
}
