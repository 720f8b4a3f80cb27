/*
 * Starts a child JVM with the agent jar as -javaagent and HarvestingApplication as main. Its
 * profile's directives list points at example.pbd plus two generated files, one with bad lines and
 * one adding a CPU timer. runHarvestingApplication captures that JVM's whole output once in
 * sOutput. Each test then only searches that text for METRIC lines and agent log messages, so
 * every test depends on the setup having passed.
 */
package com.dorratra.introscope.agent.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's classes rewritten at load time by the real agent from config/example.pbd (plus a
 * directive file with bad lines), and the metrics of one harvest (printed by HarvestingApplication).
 */
public class InstrumentationIT {

	private static String sOutput;

	@BeforeClass
	public static void runHarvestingApplication() throws Exception {
		File directory = AgentJvm.newDirectory("instrumentation");
		File bad = new File(directory, "bad.pbd");
		write(bad, "NoSuchKeyword: x\nTraceOneMethodOfClass: com.dorratra.example.ExampleApplication store NoSuchTracer \"Example|Bad:Metric\"\n");
		File cpu = new File(directory, "cpu.pbd");
		write(cpu, "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication order MethodCPUTimer \"Example|CPU:Average CPU Time (ms)\"\n");
		// Replaces whatever directivesFile value the profile has with a comma-separated list of
		// the three files. Backslashes become forward slashes because a backslash is an escape
		// character in a properties file.
		String profile = AgentJvm.read(AgentJvm.kProfile).replaceAll("(?m)^introscope.autoprobe.directivesFile=.*$",
				"introscope.autoprobe.directivesFile=" + new File(AgentJvm.kProfile.getParentFile(), "example.pbd").getPath().replace('\\', '/') + "," + bad.getPath().replace('\\', '/') + "," + cpu.getPath().replace('\\', '/'));
		File profileFile = new File(directory, "IntroscopeAgent.profile");
		write(profileFile, profile);
		AgentJvm jvm = new AgentJvm(directory, "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profileFile,
				"-cp", AgentJvm.kTestClasses.getPath(), HarvestingApplication.class.getName());
		// The child must exit with 0 within the waitFor limit of 25; its output is the assertion
		// message, so a failure shows the child's log.
		assertEquals(jvm.output(), 0, jvm.waitFor(25));
		sOutput = jvm.output();
	}

	private static void write(File file, String text) throws IOException {
		Writer w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	private static void assertMetric(String name, String value) {
		// The space after the value keeps "3" from also matching "30", since HarvestingApplication
		// prints " count" right after the value.
		assertTrue(name + " = " + value + " in\n" + sOutput, sOutput.contains("METRIC " + name + " = " + value + " "));
	}

	@Test
	public void rewrittenMethodsReportBlamePointMetricsUnderTheirRuntimeClass() {
		String[] methods = { "order", "prepare", "cancel", "echo", "store" };
		for (int i = 0; i < methods.length; i++) {
			String prefix = "METRIC Example|ExampleApplication|" + methods[i] + ":";
			String[] metrics = { "Average Response Time (ms)", "Concurrent Invocations", "Errors Per Interval", "Stall Count" };
			for (int j = 0; j < metrics.length; j++)
				assertTrue(prefix + metrics[j] + "\n" + sOutput, sOutput.contains(prefix + metrics[j] + " = "));
			// HarvestingApplication's loop calls each of the five methods three times, so each
			// reports three responses.
			assertMetric("Example|ExampleApplication|" + methods[i] + ":Responses Per Interval", "3");
		}
		// cancel fails on all three of its calls and each failure counts as an error, while order
		// reports none.
		assertMetric("Example|ExampleApplication|cancel:Errors Per Interval", "3");
		assertMetric("Example|ExampleApplication|order:Errors Per Interval", "0");
		assertMetric("Example|Sockets:Echoes Per Interval", "3");
		assertTrue(sOutput, sOutput.contains("Instrumented class com.dorratra.example.ExampleApplication"));
		assertFalse(sOutput, sOutput.contains("Journal") || sOutput.contains("{classname}"));
	}

	@Test
	public void badDirectiveLinesAreLoggedAndSkipped() {
		assertTrue(sOutput, sOutput.contains("Directive ignored (unknown keyword or wrong number of arguments) at ") && sOutput.contains("bad.pbd:1: NoSuchKeyword: x"));
		assertTrue(sOutput, sOutput.contains("Directive ignored (unknown tracer NoSuchTracer) for com.dorratra.example.ExampleApplication store"));
		assertFalse(sOutput, sOutput.contains("Example|Bad"));
	}

	/** The agent hands the CPU timer the JDK's CPU time of the current thread. */
	@Test
	public void cpuTimerReportsTheThreadCpuTime() {
		assertTrue(sOutput, Pattern.compile("METRIC Example\\|CPU:Average CPU Time \\(ms\\) = \\d+ count 3 ").matcher(sOutput).find());
	}

	/** A tracer factory loaded through the shim, TracerAdministrator and InvocationData counts into the harvest. */
	@Test
	public void tracerLoadedThroughTheShimCountsIntoTheHarvest() {
		assertMetric("Direct|Direct:Calls Per Interval", "4");
	}
}
