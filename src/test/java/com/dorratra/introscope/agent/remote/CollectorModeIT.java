/*
 * Runs the example application in a child JVM whose agent streams to a StandInCollector on a
 * loopback port, then checks what the collector printed. The test finds a free port by binding and
 * closing a ServerSocket, and starts the collector on that port. It then launches the example with
 * its output in a temporary file and waits for the example to exit and for the collector to report
 * the closed data connection. Only after that does it stop the collector and read the transcript.
 * The transcript must open with the command hello and contain a data hello, and its CALL and
 * RETURN lines must pair up on each thread like brackets.
 */
package com.dorratra.introscope.agent.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.stubs.collector.StandInCollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Collector mode: the README example under -javaagent:target/Agent.jar=collector:host:port, streaming to the stand-in collector. */
public class CollectorModeIT {
	/**
	 * Captures the sequence number, thread id, timestamp and simple method name of a CALL to an
	 * ExampleApplication method. Lines that match neither pattern are skipped by the loop below.
	 */
	private static final Pattern kCall = Pattern.compile("^CALL seq=(\\d+) tid=(.+) ts=(\\d+) \\(.*\\) fn=com\\.dorratra\\.example\\.ExampleApplication\\.(\\w+) .*$");
	/**
	 * Captures the sequence number of the call being ended (cseq), the thread id and the
	 * timestamp.
	 */
	private static final Pattern kReturn = Pattern.compile("^RETURN cseq=(\\d+) tid=(.+) ts=(\\d+) \\(.*\\)$");

	@Test
	public void theCollectorReceivesTheHelloAndEveryProbedCallAndReturnInOrder() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Binding port 0 lets the system choose a free port. Closing the socket at once leaves the
		// port open for the collector to bind.
		ServerSocket probe = new ServerSocket(0, 1, loopback);
		int port = probe.getLocalPort();
		probe.close();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The collector prints into memory through an autoflushing UTF-8 stream, so the test can
		// poll the transcript while the collector runs.
		StandInCollector collector = new StandInCollector(new PrintStream(printed, true, "UTF-8"), port);
		collector.start();

		File log = File.createTempFile("collector-mode", ".out");
		// The agent argument collector:host:port points the agent at the collector. Output and
		// errors are merged into the temporary file, so a failed assertion can show everything the
		// example printed.
		Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + new File("target/Agent.jar").getAbsolutePath() + "=collector:" + loopback.getHostAddress() + ":" + port,
				"-Dcom.dorratra.introscope.agentProfile=" + new File("config/IntroscopeAgent.profile").getAbsolutePath(),
				"-cp", new File("target/test-classes").getAbsolutePath(), "com.dorratra.example.ExampleApplication", "0")
				.redirectErrorStream(true).redirectOutput(log).start();
		String out;
		try {
			// the example ends by itself: the connections do not keep its JVM alive
			assertTrue("example did not end", example.waitFor(60, TimeUnit.SECONDS));
			// The example can exit before the collector has handled all its data, so the test
			// polls every 50 ms, for at most 5 s, until the collector prints that the data
			// connection closed.
			for (long end = System.currentTimeMillis() + 5000; !printed.toString("UTF-8").contains("CLOSED TcpArfDataConnection") && System.currentTimeMillis() < end;)
				Thread.sleep(50);
		} finally {
			// This runs whether or not the waits succeeded, so neither the child JVM nor the
			// collector outlives the test. The transcript is read only after the collector has
			// stopped.
			example.destroyForcibly();
			collector.stop();
			out = printed.toString("UTF-8");
		}
		String app = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		assertEquals(app, 0, example.exitValue());
		assertTrue(app, app.contains("ExampleApplication: 1 rounds"));

		// (?s) lets .* span lines, so this requires the very first line of the transcript to be
		// the command hello.
		assertTrue(out, out.matches("(?s)HELLO command pgm=\\S+ probe=java pid=123 instid=\\S+\n.*"));
		assertTrue(out, out.contains("\nHELLO data pgm="));
		assertFalse(out, out.contains("RESET") || out.contains("ERROR") || out.contains("MESSAGE"));

		// Calls and returns nest as the methods ran, on each thread; the calls are numbered 1, 2, 3... in the order sent.
		Map nesting = new LinkedHashMap();	// thread -> StringBuilder of its calls
		// Works as a stack per thread: each CALL pushes its number and timestamp, and each RETURN
		// pops the latest entry.
		Map open = new HashMap();	// thread -> List of long[] {seq, ts} of its calls not returned yet
		int count = 0;
		for (String line : out.split("\n")) {
			Matcher m;
			if ((m = kCall.matcher(line)).matches()) {
				// Sequence numbers count up by one across all threads, starting at 1, in
				// transcript order.
				assertEquals(line, ++count, Long.parseLong(m.group(1)));
				// This is the first call seen on the thread. LinkedHashMap keeps threads in the
				// order of their first call, which the checks after the loop rely on.
				if (!open.containsKey(m.group(2))) {
					open.put(m.group(2), new ArrayList());
					nesting.put(m.group(2), new StringBuilder());
				}
				((List) open.get(m.group(2))).add(new long[] { count, Long.parseLong(m.group(3)) });
				((StringBuilder) nesting.get(m.group(2))).append(m.group(4)).append('(');
			} else if ((m = kReturn.matcher(line)).matches()) {
				List calls = (List) open.get(m.group(2));
				assertTrue(line, calls != null && !calls.isEmpty());
				// A RETURN must close the innermost open call on its thread, at a timestamp no
				// earlier than that call's. For example, after calls 5 and 6 on one thread, the
				// next RETURN there must carry cseq 6.
				long[] call = (long[]) calls.remove(calls.size() - 1);
				assertEquals(line, call[0], Long.parseLong(m.group(1)));
				assertTrue(line, Long.parseLong(m.group(3)) >= call[1]);
				((StringBuilder) nesting.get(m.group(2))).append(')');
			}
		}
		// Every call must have returned by the end of the transcript.
		for (Iterator i = open.values().iterator(); i.hasNext();)
			assertTrue(out, ((List) i.next()).isEmpty());
		// main on the main thread, and one round of the example (config/example.pbd probes each of
		// its methods) on the thread main made for it, round outermost
		assertEquals(out, 2, nesting.size());
		// The main thread made the first call, so it comes first in insertion order.
		Iterator threads = nesting.entrySet().iterator();
		Map.Entry first = (Map.Entry) threads.next(), second = (Map.Entry) threads.next();
		assertTrue(out, ((String) first.getKey()).matches("\\d+: main") && first.getValue().toString().equals("main()"));
		assertTrue(out, ((String) second.getKey()).matches("\\d+: round 1"));
		String calls = second.getValue().toString();
		// The round thread's brackets spell out its call tree: round(order()prepare()...) means
		// order and then prepare ran inside round, one after the other.
		assertTrue(calls, calls.startsWith("round(order()prepare()cancel()echo(readFully())"));
		assertTrue(calls, calls.contains(")store(readFully())") && calls.endsWith(")prepare())"));
	}
}
