package com.dorratra.introscope.agent.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The example application under target/Agent.jar reports to stand-in manager servers started by the
 * README's command, over loopback ports chosen free: registration and each interval's metrics; a
 * restarted server is reconnected to; with two servers in the connection order the agent uses the
 * first, moves to the second when the first goes away and back when the first returns; with no
 * server listening the application runs on and the agent logs its attempts. The three runs go side
 * by side (the agent names itself, and so connects, 15 s after its start).
 */
public class ReportingIT {

	private static final String kServerClass = "com.dorratra.stubs.managerserver.StandInManagerServer";
	private static final String kExample = "com.dorratra.example.ExampleApplication";
	private static final String kConnectionPrefix = "introscope.agent.enterprisemanager.";
	/** A timeslice line of the stand-in for the example's probed order method, with its value. */
	private static final Pattern kOrderResponses = Pattern.compile("TIMESLICE \\S+\\|ExampleAgent \\S+ \\(7500 ms\\) Example\\|ExampleApplication\\|order:Responses Per Interval = (\\d+)");

	/** A stand-in manager server run as its own program, its output in a file. */
	static class StandIn {
		final int fPort;
		final File fOutput;
		final Process fProcess;

		StandIn(File directory, String name, int port) throws Exception {
			fPort = port;
			fOutput = new File(directory, name + ".txt");
			fProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					AgentJvm.kAgentJar + File.pathSeparator + AgentJvm.kTestClasses, kServerClass, String.valueOf(port))
					.redirectErrorStream(true).redirectOutput(fOutput).start();
			// Blocks until the server prints LISTENING, so agents are never started before their
			// server is bound.
			awaitLine(fOutput, Pattern.compile("LISTENING \\S+:" + port), 15);
		}

		/** Waits for a registration of the example's agent and then a timeslice of its order method with calls in it. */
		void awaitReport(long seconds) throws Exception {
			// Waits the given seconds for registration, then up to 20 s for the first order
			// timeslice.
			awaitLine(fOutput, Pattern.compile("REGISTER \\S+\\|\\S+\\|ExampleAgent ip=\\S+ .*socket=tcp"), seconds);
			Matcher order = awaitLine(fOutput, kOrderResponses, 20);
			// The pattern accepts 0, so the count must be checked to be above it.
			assertTrue(order.group(), Integer.parseInt(order.group(1)) > 0);
		}

		void stop() throws InterruptedException {
			// Asks the process to end, and kills it only if it is still running after 10 s.
			fProcess.destroy();
			if (!fProcess.waitFor(10, TimeUnit.SECONDS)) fProcess.destroyForcibly().waitFor();
		}
	}

	/** Polls the file until a line matches; fails with the file's text after the time. */
	static Matcher awaitLine(File file, Pattern pattern, long seconds) throws Exception {
		// Rereads the whole file every 200 ms. An AssertionError carries the file's text, so a
		// failure shows what the server printed.
		long end = System.currentTimeMillis() + seconds * 1000;
		while (true) {
			Matcher matcher = pattern.matcher(AgentJvm.read(file));
			if (matcher.find()) return matcher;
			if (System.currentTimeMillis() > end) throw new AssertionError("no line /" + pattern + "/ in " + file + " within " + seconds + " s:\n" + AgentJvm.read(file));
			Thread.sleep(200);
		}
	}

	static int freePort() throws IOException {
		// Bound to loopback with a backlog of 1, and closed before returning, so the server can
		// bind the port.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * The shipped profile with its DEFAULT server on the given port, further servers (slot, port)
	 * after it in the connection order on the same host, a 1 s reconnect delay; written with the
	 * shipped directive files into the directory.
	 */
	static File profile(File directory, int port, String[] slots, int[] ports) throws IOException {
		File config = AgentJvm.kProfile.getParentFile();
		// All shipped .pbd files are copied, so the profile's directive file names resolve in the
		// new directory.
		File[] directives = config.listFiles();
		for (int i = 0; i < directives.length; i++) {
			if (directives[i].getName().endsWith(".pbd")) Files.copy(directives[i].toPath(), new File(directory, directives[i].getName()).toPath());
		}
		StringBuilder text = new StringBuilder();
		List lines = Files.readAllLines(AgentJvm.kProfile.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			// Only the exact key at the start of a line is rewritten, so commented lines are kept
			// as they are.
			if (line.startsWith(kConnectionPrefix + "transport.tcp.port.DEFAULT=")) line = kConnectionPrefix + "transport.tcp.port.DEFAULT=" + port;
			// For example, slots {"SECOND"} give connectionorder=DEFAULT,SECOND, and no slots give
			// DEFAULT alone.
			if (line.startsWith(kConnectionPrefix + "connectionorder=")) line = kConnectionPrefix + "connectionorder=DEFAULT" + (slots.length == 0 ? "" : "," + String.join(",", slots));
			text.append(line).append('\n');
		}
		// The further servers use the DEFAULT host, so failover stays on this machine.
		String host = shippedHost();
		for (int i = 0; i < slots.length; i++) {
			text.append(kConnectionPrefix + "transport.tcp.host." + slots[i] + "=" + host + '\n');
			text.append(kConnectionPrefix + "transport.tcp.port." + slots[i] + "=" + ports[i] + '\n');
		}
		// A 1 s reconnect delay keeps the reconnect and failover attempts within the waits below.
		text.append("introscope.agent.reconnectDelayInSeconds=1\n");
		File profile = new File(directory, "IntroscopeAgent.profile");
		Files.write(profile.toPath(), text.toString().getBytes("UTF-8"));
		return profile;
	}

	/** The host of the shipped profile's DEFAULT server (this machine). */
	static String shippedHost() throws IOException {
		List lines = Files.readAllLines(AgentJvm.kProfile.toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			// The value is the text after the first '=', trimmed.
			if (line.startsWith(kConnectionPrefix + "transport.tcp.host.DEFAULT=")) return line.substring(line.indexOf('=') + 1).trim();
		}
		throw new AssertionError("the shipped profile names no DEFAULT server host");
	}

	static AgentJvm example(File directory, File profile, int seconds) throws IOException {
		return new AgentJvm(directory, "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profile, "-cp",
				AgentJvm.kTestClasses.getPath(), kExample, String.valueOf(seconds));
	}

	@Test
	public void agentReportsReconnectsAndFailsOver() throws Exception {
		final File single = AgentJvm.newDirectory("reporting-single");
		final File pair = AgentJvm.newDirectory("reporting-failover");
		final File none = AgentJvm.newDirectory("reporting-none");
		final String host = shippedHost();
		// The servers are started first. Each constructor returns only once its server listens.
		final StandIn server = new StandIn(single, "server", freePort());
		final StandIn first = new StandIn(pair, "first", freePort());
		final StandIn second = new StandIn(pair, "second", freePort());
		final int nonePort = freePort();
		// All three agents start before any wait, so their 15 s naming waits overlap. They run 60,
		// 75 and 30 s.
		final AgentJvm toSingle = example(single, profile(single, server.fPort, new String[0], new int[0]), 60);
		final AgentJvm toPair = example(pair, profile(pair, first.fPort, new String[] { "SECOND" }, new int[] { second.fPort }), 75);
		final AgentJvm toNone = example(none, profile(none, nonePort, new String[0], new int[0]), 30);
		// Guarded by its own lock, because the run threads add restarted servers. The finally
		// block stops them all.
		final List servers = new ArrayList();
		servers.add(server);
		servers.add(first);
		servers.add(second);
		// Two threads for the server runs, while the no-server run is checked on this thread
		// meanwhile.
		ExecutorService runs = Executors.newFixedThreadPool(2);
		try {
			// one server: it prints the registration and the metrics; stopped and started again, the agent reconnects and resumes
			Future singleRun = runs.submit(new Callable() {
				public Object call() throws Exception {
					server.awaitReport(40);
					// 1 s is enough, because the average comes in the same timeslice output as the
					// order count just read.
					awaitLine(server.fOutput, Pattern.compile("TIMESLICE .* Example\\|ExampleApplication\\|order:Average Response Time \\(ms\\) = \\d+"), 1);
					server.stop();
					// Restarted on the same port, so the agent reconnects to the address it lost.
					StandIn again = new StandIn(single, "server-again", server.fPort);
					synchronized (servers) {
						servers.add(again);
					}
					again.awaitReport(30);
					String out = toSingle.output();
					assertTrue(out, out.contains("The connection to the Manager Server was lost: " + host + ":" + server.fPort));
					return null;
				}
			});
			// two servers: the first is used; gone, the second; the first back and the second gone, the first again
			Future pairRun = runs.submit(new Callable() {
				public Object call() throws Exception {
					first.awaitReport(40);
					// indexOf gives -1: the second server saw no registration while the first was
					// up.
					assertEquals(AgentJvm.read(second.fOutput), -1, AgentJvm.read(second.fOutput).indexOf("REGISTER"));
					first.stop();
					second.awaitReport(30);
					// The first server is back before the second stops, so the agent has a server
					// to return to.
					StandIn firstAgain = new StandIn(pair, "first-again", first.fPort);
					synchronized (servers) {
						servers.add(firstAgain);
					}
					second.stop();
					firstAgain.awaitReport(30);
					String out = toPair.output();
					int lost = out.indexOf("The connection to the Manager Server was lost: " + host + ":" + first.fPort);
					int retried = out.indexOf("Failed to reconnect to the Manager Server " + host + ":" + first.fPort + " (tcp) (attempt 1)");
					int moved = out.indexOf("Connected to the Manager Server " + host + ":" + second.fPort);
					// Requires this order in the output: the loss, then a failed reconnect to the
					// first, then the move to the second.
					assertTrue(out, lost > 0 && retried > lost && moved > retried);
					return null;
				}
			});
			// no server listening: the application runs to its end, the agent logs its attempts
			assertEquals(toNone.output(), 0, toNone.waitFor(45));
			String out = toNone.output();
			// Attempt 2 shows that the agent retried after its first failure, while the
			// application still ran to its end.
			assertTrue(out, out.contains("ExampleApplication: ") && out.contains("Failed to connect to the Manager Server " + host + ":" + nonePort + " (tcp) (attempt 2)"));
			// get rethrows a failed run's AssertionError, wrapped in an ExecutionException.
			singleRun.get(60, TimeUnit.SECONDS);
			pairRun.get(60, TimeUnit.SECONDS);
		} finally {
			runs.shutdownNow();
			// With 0 seconds, an agent still running is killed and waited for.
			toSingle.waitFor(0);
			toPair.waitFor(0);
			synchronized (servers) {
				for (int i = 0; i < servers.size(); i++) ((StandIn) servers.get(i)).stop();
			}
		}
	}
}
