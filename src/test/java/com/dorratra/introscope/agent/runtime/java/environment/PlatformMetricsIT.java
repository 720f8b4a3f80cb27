/*
 * Runs the example under the agent through RecordingApplication and checks the printed METRIC
 * lines of the first two harvests. For each harvest it expects heap, thread, CPU, host and process
 * metrics with values of the right shape. The agent's sustainability metrics are checked in the
 * first harvest only.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;
import com.dorratra.introscope.agent.environment.RecordingApplication;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The README example under the agent beside two application threads, harvested twice at the
 * agent's 7.5 s interval: the platform metrics are in each interval, the host and process
 * constants and the agent's sustainability metrics arrive.
 */
public class PlatformMetricsIT {

	/**
	 * Looks for a whole line of the form METRIC <harvest> <name> = <value> count <n>. The name is
	 * quoted so that its pipes, colons and parentheses match literally, while the value pattern
	 * stays a regex.
	 */
	private static void assertMetric(String output, int harvest, String name, String valuePattern) {
		assertTrue(harvest + " " + name + "\n" + output,
				Pattern.compile("(?m)^METRIC " + harvest + " " + Pattern.quote(name) + " = " + valuePattern + " count \\d+$").matcher(output).find());
	}

	@Test
	public void platformMetricsArriveEachInterval() throws Exception {
		File directory = AgentJvm.newDirectory("platform");
		String output = RecordingApplication.run(directory, RecordingApplication.writeProfile(directory, ""), 28, "2", "7500", "1", "threads");

		for (int harvest = 1; harvest <= 2; harvest++) {
			assertMetric(output, harvest, "GC Heap:Bytes Total", "[1-9]\\d*");
			assertMetric(output, harvest, "GC Heap:Bytes In Use", "[1-9]\\d*");
			assertMetric(output, harvest, "Threads:Active Threads", "[1-9]\\d*");
			// Exactly two Worker threads must be active in each harvest; the total thread count
			// only has to be positive.
			assertMetric(output, harvest, "Threads|" + RecordingApplication.Worker.class.getName() + ":Active Threads", "2");
			// The expected value is this test JVM's processor count, so the child JVM must see the
			// same number of processors.
			assertMetric(output, harvest, "CPU:Processor Count", String.valueOf(Runtime.getRuntime().availableProcessors()));
			assertMetric(output, harvest, "CPU:Utilization % (process)", "\\d+");
			// The value must be exactly thirteen digits, the length of a present-day clock reading
			// in milliseconds.
			assertMetric(output, harvest, "Host:Wall Clock Time", "\\d{13}");
			assertMetric(output, harvest, "Host:Operating System", Pattern.quote(System.getProperty("os.name")));
			assertMetric(output, harvest, "Host:IP Address", "\\S+");
			// Only the start of the value has to be this JVM's java.version; anything may follow
			// it.
			assertMetric(output, harvest, "Java Version", Pattern.quote(System.getProperty("java.version")) + ".*");
			assertMetric(output, harvest, "ProcessID", "[1-9]\\d*");
			assertMetric(output, harvest, "Launch Time", ".+");
		}
		// These three sustainability metrics are required in the first harvest only.
		assertMetric(output, 1, "Agent Stats|Sustainability|Configuration:Last Profile Update Time", ".+");
		assertMetric(output, 1, "Agent Stats|Sustainability|Tracer Overhead|com.dorratra.example.ExampleApplication|order:Global Time", "[1-9]\\d*");
		assertMetric(output, 1, "Agent Stats|Sustainability|Tracer Overhead|com.dorratra.example.ExampleApplication|order:Percentage", "\\d+");
	}
}
