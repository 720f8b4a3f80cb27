package com.dorratra.introscope.agent.probe.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The example's sockets, datagram sockets and file streams made as the agent's managed classes by
 * the shipped config/io.pbd, its NIO channels traced by config/nio.pbd, and the I/O metrics of one
 * harvest (IoHarvestingApplication); then the socket clamp at level 0.
 */
public class IoMetricsIT {

	/**
	 * Writes a profile that loads example, io and nio directives, plus any extra lines, then runs
	 * IoHarvestingApplication under the agent. The JVM must exit 0 within the limit, and the run
	 * returns all that it printed.
	 */
	private static String run(String name, String profileExtra, String... appArguments) throws Exception {
		File directory = AgentJvm.newDirectory(name);
		// Slashes only: in the profile's properties format a backslash would be read as an escape.
		String config = AgentJvm.kProfile.getParentFile().getPath().replace('\\', '/');
		// (?m) lets ^ and $ match the key's own line inside the whole profile, so only that value
		// is replaced.
		String profile = AgentJvm.read(AgentJvm.kProfile).replaceAll("(?m)^introscope.autoprobe.directivesFile=.*$",
				"introscope.autoprobe.directivesFile=" + config + "/example.pbd," + config + "/io.pbd," + config + "/nio.pbd") + "\n" + profileExtra + "\n";
		File profileFile = new File(directory, "IntroscopeAgent.profile");
		Writer w = new FileWriter(profileFile);
		w.write(profile);
		w.close();
		String[] command = { "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profileFile, "-cp",
				AgentJvm.kTestClasses.getPath(), IoHarvestingApplication.class.getName() };
		// The application's arguments go after the main class, so they reach main and not the JVM.
		String[] arguments = new String[command.length + appArguments.length];
		System.arraycopy(command, 0, arguments, 0, command.length);
		System.arraycopy(appArguments, 0, arguments, command.length, appArguments.length);
		AgentJvm jvm = new AgentJvm(directory, arguments);
		// The output is the message, so a failed exit shows what the JVM printed.
		assertEquals(jvm.output(), 0, jvm.waitFor(40));
		return jvm.output();
	}

	/**
	 * The server port is ephemeral, so it is read from the one port with 3 accepts. It is quoted
	 * because it is spliced into later patterns.
	 */
	private static String serverPort(String output) {
		Matcher m = Pattern.compile("METRIC1 Sockets\\|Server\\|Port (\\d+):Accepts Per Interval = 3 ").matcher(output);
		assertTrue(output, m.find());
		return Pattern.quote(m.group(1));
	}

	private static void assertMetric(String output, String regex) {
		// The trailing " count" ends the value, so "= 1" cannot match "= 12".
		assertTrue(regex + " in\n" + output, Pattern.compile("(?m)^METRIC" + regex + " count").matcher(output).find());
	}

	/** A rate is the bytes over the seconds of its timeslice (at least one), rounded. */
	private static void assertRate(String output, String regex, int bytes) {
		Matcher m = Pattern.compile("(?m)^METRIC1 " + regex + " = (\\d+) count \\d+ ms (\\d+)$").matcher(output);
		assertTrue(regex + " in\n" + output, m.find());
		// Seconds are rounded from the slice's ms, and are at least 1 so a short slice never
		// divides by zero. For example, ms 7499 gives 7 s, and 15 bytes give (15 + 3) / 7 = 2.
		long seconds = Math.max(1, (Long.parseLong(m.group(2)) + 500) / 1000);
		assertEquals(m.group(), (bytes + seconds / 2) / seconds, Long.parseLong(m.group(1)));
	}

	@Test
	public void socketsServerSocketsDatagramsAndFilesReportWhatTheExampleDid() throws Exception {
		// "9" makes the application wait 9 s and harvest again, after the 7.5 s poll.
		String output = run("io", "", "9");
		String port = serverPort(output);
		// A client metric has one more segment, the remote host, between Client and the port.
		String server = " Sockets\\|Server\\|Port " + port + ":", client = " Sockets\\|Client\\|[^|]+\\|Port " + port + ":";
		// one server socket, three connections accepted and closed, "hello" (5 bytes) written and read three times
		assertMetric(output, "1" + server + "Opens Per Interval = 1");
		assertMetric(output, "1" + server + "Closes Per Interval = 3");
		// substring(1) drops the leading space, because assertRate's pattern already ends in
		// "METRIC1 ".
		assertRate(output, server.substring(1) + "Input Bandwidth \\(Bytes Per Second\\)", 15);
		assertMetric(output, "1" + client + "Opens Per Interval = 3");
		assertMetric(output, "1" + client + "Closes Per Interval = 3");
		assertRate(output, client.substring(1) + "Output Bandwidth \\(Bytes Per Second\\)", 15);
		// polled after 7.5 s: no read or write in progress
		assertMetric(output, "2" + server + "Concurrent Readers = 0");
		assertMetric(output, "2" + client + "Concurrent Writers = 0");
		// "datagram" (8 bytes) sent and received three times
		assertRate(output, "UDP:Output Bandwidth \\(Bytes Per Second\\)", 24);
		assertRate(output, "UDP:Input Bandwidth \\(Bytes Per Second\\)", 24);
		// ten lines "round r line i\n" (15 bytes) written and read back in each of three rounds
		assertRate(output, "File System:File Output Rate \\(Bytes Per Second\\)", 450);
		assertRate(output, "File System:File Input Rate \\(Bytes Per Second\\)", 450);
		// a socket channel connected and accepted three times, "channel" (7 bytes) written each way and
		// read by each side up to the end of stream (a read returning -1, no bytes)
		String nio = " NIO\\|Channels\\|Sockets:";
		assertMetric(output, "1" + nio + "Connects Per Interval = 3");
		assertMetric(output, "1" + nio + "Accepts Per Interval = 3");
		assertMetric(output, "1" + nio + "Writes Per Interval = 6");
		// 12 reads: 3 rounds, times 2 sides, times (one data read plus one read of -1).
		assertMetric(output, "1" + nio + "Reads Per Interval = 12");
		assertRate(output, nio.substring(1) + "Output Bandwidth \\(Bytes Per Second\\)", 42);
		assertRate(output, nio.substring(1) + "Input Bandwidth \\(Bytes Per Second\\)", 42);
		// "channel" sent as a datagram and back three times; on JDK 17 the DatagramSocket above sends
		// through a DatagramChannel too ("datagram", 8 bytes) and receives past the traced method
		String datagrams = " NIO\\|Channels\\|Datagrams:";
		// Sends are 6 from the channel (3 out, 3 back) plus 3 from the DatagramSocket. Output
		// bytes are 6 × 7 + 3 × 8 = 66, and input is 6 × 7 = 42.
		assertMetric(output, "1" + datagrams + "Sends Per Interval = 9");
		assertMetric(output, "1" + datagrams + "Receives Per Interval = 6");
		assertRate(output, datagrams.substring(1) + "Output Bandwidth \\(Bytes Per Second\\)", 66);
		assertRate(output, datagrams.substring(1) + "Input Bandwidth \\(Bytes Per Second\\)", 42);
		// No clamp level is set in this run, so nothing is clamped.
		assertFalse(output, output.contains("Socket clamping applied"));
	}

	@Test
	public void pastTheClampLevelNoFurtherSocketEndPointIsTraced() throws Exception {
		// No application argument, so only the METRIC1 harvest is printed.
		String output = run("io-clamp", "com.dorratra.introscope.agent.sockets.clamp.level=0");
		// the server socket's end point is the first and only one traced; the clients' is clamped
		assertRate(output, "Sockets\\|Server\\|Port " + serverPort(output) + ":Input Bandwidth \\(Bytes Per Second\\)", 15);
		assertFalse(output, output.contains("METRIC1 Sockets|Client|"));
		assertTrue(output, output.contains("Socket clamping applied. Sockets crossed clamp level :1"));
		assertRate(output, "File System:File Output Rate \\(Bytes Per Second\\)", 450);
	}
}
