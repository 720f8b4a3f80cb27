package com.dorratra.stubs.managerserver;

import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An auto-tracing trigger sent by the stand-in manager server ("triggers") to the example under
 * target/Agent.jar. The trigger's thresholds live on the elements of the new blame model, so this
 * run maps BlamePointTracer to the hc2 tracer; prepare (150 ms) is a transaction of its own.
 */
public class AutoTracingTriggersIT {
	private static final String kPrepare = "Example|ExampleApplication|prepare";
	private static final String kDirectives = "SetTracerClassMapping: BlamePointTracer com.dorratra.introscope.agent.trace.hc2.BlamePointTracer\n"
			+ "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication prepare BlamePointTracer \"Example|{classname}|{method}\"\n";

	private static File sServerOutput;
	private static Process sServer;
	private static OutputStream sCommands;
	private static AgentJvm sAgent;

	@BeforeClass
	public static void start() throws Exception {
		File directory = AgentJvm.newDirectory("auto-tracing");
		int port = freePort();
		sServerOutput = new File(directory, "server.txt");
		sServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				AgentJvm.kAgentJar + File.pathSeparator + AgentJvm.kTestClasses, StandInManagerServer.class.getName(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(sServerOutput).start();
		sCommands = sServer.getOutputStream();
		awaitLine(Pattern.compile("LISTENING \\S+:" + port), 0, 15);
		Files.write(new File(directory, "triggers.pbd").toPath(), kDirectives.getBytes("UTF-8"));
		StringBuilder profile = new StringBuilder();
		List lines = Files.readAllLines(AgentJvm.kProfile.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.startsWith("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=")) line = "introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=" + port;
			if (line.startsWith("introscope.autoprobe.directivesFile=")) line = "introscope.autoprobe.directivesFile=triggers.pbd";
			profile.append(line).append('\n');
		}
		File profileFile = new File(directory, "IntroscopeAgent.profile");
		Files.write(profileFile.toPath(), profile.toString().getBytes("UTF-8"));
		sAgent = new AgentJvm(directory, "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profileFile, "-cp",
				AgentJvm.kTestClasses.getPath(), "com.dorratra.example.ExampleApplication", "90");
		awaitLine(Pattern.compile("TIMESLICE \\S+ \\S+ \\(7500 ms\\) " + Pattern.quote(kPrepare + ":Responses Per Interval") + " = [1-9]"), 0, 60);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (sAgent != null) sAgent.waitFor(0);
		if (sServer != null) {
			sServer.destroy();
			if (!sServer.waitFor(10, TimeUnit.SECONDS)) sServer.destroyForcibly().waitFor();
		}
	}

	/** A trigger under prepare's time is accepted and prepare's transactions come back as auto traces; cleared, they stop. */
	@Test
	public void triggerUnderTheResponseTimeSendsAutoTraces() throws Exception {
		command("triggers " + kPrepare + ":Average Response Time (ms) 100");
		int set = awaitLine(Pattern.compile("TRIGGERS \\S+ set AgentMetricThresholdTrigger \\[fMetric=" + Pattern.quote(kPrepare) + ":Average Response Time \\(ms\\)\\(\\d+\\), fElapsedTimeThreshold=100\\]: true"), 0, 10).end();
		awaitLine(Pattern.compile("TRANSACTION \\S+ " + Pattern.quote(kPrepare) + " start=\\S+ duration=\\d+ ms \\{[^\\n]*Autotrace Trigger Criteria="), set, 20);
		command("triggers clear");
		awaitLine(Pattern.compile("TRIGGERS \\S+ cleared: true"), set, 10);
	}

	/** Issue 19: after its first slice, each hc2 metric's slice spans its own interval (not 0, none or the first call on). */
	@Test
	public void hc2SlicesSpanTheirOwnInterval() throws Exception {
		Pattern responses = Pattern.compile(Pattern.quote(kPrepare + ":Responses Per Interval = "));
		awaitLine(responses, awaitLine(responses, awaitLine(responses, 0, 10).end(), 20).end(), 20);
		Matcher slice = Pattern.compile("TIMESLICE \\S+ (\\d+):(\\d+):(\\d+)-(\\d+):(\\d+):(\\d+) \\(7500 ms\\) (" + Pattern.quote(kPrepare) + ":[^=]+) = ")
				.matcher(AgentJvm.read(sServerOutput));
		Set seen = new HashSet();
		while (slice.find()) {
			int[] t = new int[6];
			for (int i = 0; i < 6; i++) t[i] = Integer.parseInt(slice.group(i + 1));
			int seconds = ((t[3] - t[0]) * 3600 + (t[4] - t[1]) * 60 + t[5] - t[2] + 86400) % 86400;
			if (!seen.add(slice.group(7))) assertTrue(slice.group(), seconds >= 5 && seconds <= 10);
		}
		assertTrue(seen.toString(), seen.size() >= 4);
	}

	private static void command(String line) throws IOException {
		sCommands.write((line + "\n").getBytes("UTF-8"));
		sCommands.flush();
	}

	/** Polls the server's output for a match at or after the offset; fails with the outputs after the time. */
	private static Matcher awaitLine(Pattern pattern, int from, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (true) {
			String output = AgentJvm.read(sServerOutput);
			Matcher matcher = pattern.matcher(output);
			if (matcher.find(from)) return matcher;
			if (System.currentTimeMillis() > end) throw new AssertionError("no line /" + pattern + "/ within " + seconds + " s in:\n" + output + "\nagent:\n" + (sAgent == null ? "" : sAgent.output()));
			Thread.sleep(200);
		}
	}

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
