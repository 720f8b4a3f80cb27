/*
 * Starts a manager JVM and a host JVM running ActivatorExample with the framework jars, waits for
 * the agent bundle to become active, then waits for the manager to receive a heap metric from the
 * agent named OSGiAgent.
 */
package com.dorratra.example.hosts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The OSGi activator as a bundle started by the served framework: it starts the agent inside the
 * framework (the launcher stand-in holds no Instrumentation), and the agent reports to the stand-in
 * manager server.
 */
public class ActivatorIT {

	private HostedJvm fManager;
	private HostedJvm fHost;

	/**
	 * Host is destroyed before manager; each is null-checked because the test may fail before
	 * creating it.
	 */
	@After
	public void stopJvms() {
		if (fHost != null)
			fHost.destroy();
		if (fManager != null)
			fManager.destroy();
	}

	@Test
	public void activatorStartsTheAgentInsideTheFramework() throws Exception {
		File directory = HostedJvm.newDirectory("activator");
		fManager = HostedJvm.manager(directory);
		File profile = HostedJvm.profile(directory, fManager.getPort());
		// The agent profile points the agent at the manager's port, and the agent name set here is
		// what the heap pattern looks for.
		fHost = new HostedJvm(directory, Arrays.asList("-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(), "-Dcom.dorratra.introscope.agent.agentName=OSGiAgent",
				"-cp", HostedJvm.kTestClasses + HostedJvm.jars("org.eclipse.", "org.osgi.", "osgi.annotation"), "com.dorratra.example.hosts.ActivatorExample", "120", HostedJvm.kAgentJar));
		assertTrue(fHost.output(), fHost.awaitOutput("ActivatorExample: bundle com.dorratra.introscope.agent15 ACTIVE", 60000));
		String out = fHost.output();
		// The activator banner, the agent start line and the publishing line must all appear.
		assertTrue(out, out.contains("!!!! **** - Activator") && out.contains("The agent has started.") && out.contains("Publishing agent object"));
		assertTrue(out, !out.contains("A problem occurred while attempting to create the delegate agent"));
		// The leading 1-9 digit requires a non-zero Bytes In Use value, not merely the metric's
		// presence.
		Pattern heap = Pattern.compile("TIMESLICE \\S*\\|OSGiAgent .*GC Heap:Bytes In Use = [1-9]");
		// On failure both JVMs' output is shown, since either side may hold the cause.
		assertNotNull(fHost.output() + "\n" + fManager.output(), fManager.awaitMatch(heap, 90000));
	}
}
