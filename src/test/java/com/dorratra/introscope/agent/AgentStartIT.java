/*
 * Starts three example JVMs side by side, differing only in the profile path and whether an agent
 * name is given. It then checks each one's exit value, its console output and the log file it
 * writes under its own working directory.
 */
package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The agent start through -javaagent:target/Agent.jar, the shipped profile and the example application. */
public class AgentStartIT {

	private static final String kExample = "com.dorratra.example.ExampleApplication";

	private static AgentJvm example(String profile, String agentName, String seconds) throws Exception {
		// Mutable, because the agentName option is added only when a name is given.
		List arguments = new ArrayList(Arrays.asList(new String[] { "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profile }));
		if (agentName != null)
			arguments.add("-Dcom.dorratra.introscope.agent.agentName=" + agentName);
		arguments.addAll(Arrays.asList(new String[] { "-cp", AgentJvm.kTestClasses.getPath(), kExample, seconds }));
		return new AgentJvm(AgentJvm.newDirectory("agent-start"), (String[]) arguments.toArray(new String[arguments.size()]));
	}

	@Test
	public void exampleRunsToItsEndUnderTheNamedLoggingAgent() throws Exception {
		// naming waits 15 s after the start, so these two run long enough, side by side
		AgentJvm fromProfile = example(AgentJvm.kProfile.getPath(), null, "17");
		AgentJvm fromProperty = example(AgentJvm.kProfile.getPath(), "ITAgent", "17");
		// This profile path does not exist, and with 0 as its argument the application runs a
		// single round, so this run is awaited first.
		AgentJvm noProfile = example(new File("no/such/IntroscopeAgent.profile").getAbsolutePath(), null, "0");

		assertEquals(noProfile.output(), 0, noProfile.waitFor(25));
		String out = noProfile.output();
		assertTrue(out, out.contains("Agent Release ") && out.contains("No agent profile was found; the agent runs with its default settings."));
		assertTrue(out, out.contains("The agent has started.") && out.contains("ExampleApplication: 1 rounds"));
		// Without a profile, no logs directory is created in the working directory.
		assertFalse(out, new File(noProfile.getDirectory(), "logs").exists());

		// 40 s covers the 17 s run plus startup; fromProperty started at the same time, so 10 s is
		// enough for it afterwards.
		assertEquals(fromProfile.output(), 0, fromProfile.waitFor(40));
		out = fromProfile.output();
		assertTrue(out, out.contains("Agent Release ") && out.contains("ExampleApplication: ") && !out.contains("log4j:WARN"));
		String log = AgentJvm.read(new File(fromProfile.getDirectory(), "logs/IntroscopeAgent.log"));
		assertTrue(log, log.contains("Agent Release ") && log.contains("Using the agent profile named by system property com.dorratra.introscope.agentProfile"));
		assertTrue(log, log.contains("The agent has started.") && log.contains("Initial agent name set to ExampleAgent"));
		// The trailing newline makes the match the outer class alone, and the nested Journal class
		// must not appear as instrumented.
		assertTrue(log, log.contains("Instrumented class " + kExample + "\n") && !log.contains("Instrumented class " + kExample + "$Journal"));

		assertEquals(fromProperty.output(), 0, fromProperty.waitFor(10));
		log = AgentJvm.read(new File(fromProperty.getDirectory(), "logs/IntroscopeAgent.log"));
		assertTrue(log, log.contains("Initial agent name set to ITAgent"));
	}
}
