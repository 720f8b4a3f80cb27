package com.dorratra.stubs.managerserver;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of the example application under target/Agent.jar, connected to the stand-in manager
 * server, whose commands are written to its standard input and whose output is polled: the
 * profile's port and directive file (&lt;name&gt;.pbd in a new directory target/&lt;name&gt;...) are the
 * run's own.
 */
class ExampleRun {
	final File fDirectory;
	private final int fPort;
	private final File fServerOutput;
	private final Process fServer;
	private final OutputStream fCommands;
	private AgentJvm fAgent;

	ExampleRun(String name, String directives, String profileExtra) throws Exception {
		fDirectory = AgentJvm.newDirectory(name);
		// This one port is passed to the server process and written into the agent's profile.
		fPort = freePort();
		String port = String.valueOf(fPort);
		fServerOutput = new File(fDirectory, "server.txt");
		// The server runs in its own JVM. stderr is merged into server.txt, so output() sees both
		// streams.
		fServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				AgentJvm.kAgentJar + File.pathSeparator + AgentJvm.kTestClasses, StandInManagerServer.class.getName(), port)
				.redirectErrorStream(true).redirectOutput(fServerOutput).start();
		// The process's standard input, where command writes.
		fCommands = fServer.getOutputStream();
		Files.write(new File(fDirectory, name + ".pbd").toPath(), directives.getBytes("UTF-8"));
		StringBuilder profile = new StringBuilder();
		List lines = Files.readAllLines(AgentJvm.kProfile.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			// Only the port and directives-file lines change. All other lines are copied as they
			// are.
			if (line.startsWith("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=")) line = "introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=" + port;
			if (line.startsWith("introscope.autoprobe.directivesFile=")) line = "introscope.autoprobe.directivesFile=" + name + ".pbd";
			profile.append(line).append('\n');
		}
		// Appended after the copied profile, so callers end each extra line with '\n'.
		profile.append(profileExtra);
		Files.write(new File(fDirectory, "IntroscopeAgent.profile").toPath(), profile.toString().getBytes("UTF-8"));
	}

	/** Once the server listens, starts the example for the seconds and waits for its first prepare timeslice. */
	void start(String seconds) throws Exception {
		// The agent starts only after the server prints LISTENING on this port, so its first
		// connection has something to reach.
		awaitLine(Pattern.compile("LISTENING \\S+:" + fPort), 0, 15);
		fAgent = new AgentJvm(fDirectory, "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + new File(fDirectory, "IntroscopeAgent.profile"), "-cp",
				AgentJvm.kTestClasses.getPath(), "com.dorratra.example.ExampleApplication", seconds);
		// Waits up to 60 s for a nonzero prepare count, so every test starts with data flowing.
		awaitLine(Pattern.compile("TIMESLICE \\S+ \\S+ \\(7500 ms\\) " + Pattern.quote("Example|ExampleApplication|prepare:Responses Per Interval") + " = [1-9]"), 0, 60);
	}

	/** Waits for the example's end, then stops the server. */
	void stop() throws Exception {
		if (fAgent != null) fAgent.waitFor(0);
		fServer.destroy();
		// destroy first. If the process has not ended within 10 s, it is killed forcibly.
		if (!fServer.waitFor(10, TimeUnit.SECONDS)) fServer.destroyForcibly().waitFor();
	}

	void command(String line) throws IOException {
		fCommands.write((line + "\n").getBytes("UTF-8"));
		fCommands.flush();
	}

	String output() throws IOException {
		return AgentJvm.read(fServerOutput);
	}

	/** Polls the server's output for a match at or after the offset; fails with the outputs after the time. */
	Matcher awaitLine(Pattern pattern, int from, long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (true) {
			// The whole file is reread on every poll. find(from) starts at that character offset,
			// so passing an earlier match's end() demands a later line.
			Matcher matcher = pattern.matcher(output());
			if (matcher.find(from)) return matcher;
			// Checked only after a failed find, so a last look always happens past the deadline.
			// The error includes both outputs.
			if (System.currentTimeMillis() > end) throw new AssertionError("no line /" + pattern + "/ within " + seconds + " s in:\n" + output() + "\nagent:\n" + (fAgent == null ? "" : fAgent.output()));
			Thread.sleep(200);
		}
	}

	private static int freePort() throws IOException {
		// Bound on loopback only, with a backlog of 1, just long enough to learn a free port.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}
}
