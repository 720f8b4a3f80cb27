package com.dorratra.stubs.managerserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The server-driven jobs against one run of the example application under target/Agent.jar and the
 * stand-in manager server, whose commands are written to its standard input: a transaction-trace
 * session; rename, metric shut-off, configuration file and resource; directives sent at run time.
 * The directives of this run trace prepare, echo and readFully only (so prepare is a transaction of
 * its own and store is untraced at start).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerCommandsIT {
	private static final String kMetric = "Example|ExampleApplication|";
	private static final String kDirectives = "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication prepare BlamePointTracer \"Example|{classname}|{method}\"\n"
			+ "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication echo BlamePointTracer \"Example|{classname}|{method}\"\n"
			+ "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication readFully BlamePointTracer \"Example|{classname}|{method}\"\n";

	private static ExampleRun sRun;

	@BeforeClass
	public static void start() throws Exception {
		// allowedFiles lets b_ send remote.properties and makes the agent refuse commands.pbd.
		sRun = new ExampleRun("commands", kDirectives, "introscope.agent.remoteagentconfiguration.allowedFiles=remote.properties\n"
				+ "introscope.autoprobe.dynamicinstrument.directivesDirectory=dynamic\n");
		// The run lasts 150 s, and all three tests, in name order, must finish within it. Later
		// tests see the rename done in b_.
		sRun.start("150");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (sRun != null) sRun.stop();
	}

	/** A session of 6 s at 100 ms: prepare (150 ms) is traced, echo (about 1 ms) is not. */
	@Test
	public void a_traceSessionSendsTracesOverItsThreshold() throws Exception {
		// A threshold of 100 ms for 6 s, per the method's comment.
		command("trace 100 6");
		Matcher trace = awaitLine(Pattern.compile("TRANSACTION \\S+ " + Pattern.quote(kMetric + "prepare") + " start=\\S+ duration=(\\d+) ms .*Trace Type=Normal"), 20);
		// A traced transaction must not be shorter than the session's threshold.
		assertTrue(trace.group(), Integer.parseInt(trace.group(1)) >= 100);
		awaitLine(Pattern.compile("TRACE SESSION \\S+ closed"), 15);
		// Gives a late echo trace time to be printed before the check that there is none.
		Thread.sleep(2000);
		assertFalse(output(), Pattern.compile("TRANSACTION \\S+ " + Pattern.quote(kMetric + "echo") + " .*Trace Type=Normal").matcher(output()).find());
	}

	/** Shut-off and turn-on of a metric, rename, configuration file (allowed and refused) and resource. */
	@Test
	public void b_serverCommandsArriveAndAct() throws Exception {
		String metric = kMetric + "prepare:Responses Per Interval";
		command("shutoff " + metric);
		int shutoff = awaitLine(Pattern.compile("SHUTOFF \\S+ " + Pattern.quote(metric)), 10).end();
		// the second interval after it reports echo without prepare; turned on, prepare comes back
		Pattern echo = Pattern.compile("TIMESLICE \\S+ (\\S+) \\(7500 ms\\) " + Pattern.quote(kMetric + "echo:Responses Per Interval"));
		// The second echo slice after the shutoff. The first may belong to the interval already
		// running. group(1) is that interval's time range.
		String interval = awaitLine(echo, awaitLine(echo, shutoff, 20).end(), 20).group(1);
		// Lets prepare's line for the same interval, if any, be written before the check.
		Thread.sleep(500);
		assertFalse(output(), output().contains(interval + " (7500 ms) " + metric + " ="));
		command("turnon " + metric);
		// Searching from the current end means only a slice printed after turnon counts.
		awaitLine(Pattern.compile("TIMESLICE \\S+ \\S+ \\(7500 ms\\) " + Pattern.quote(metric) + " = "), output().length(), 20);
		command("shutoff Example|Nothing:Such Metric");
		awaitLine(Pattern.compile("REFUSED \\S+ shutoff Example\\|Nothing:Such Metric: no metric"), 10);

		command("rename RenamedAgent");
		awaitLine(Pattern.compile("RENAMED \\S+\\|ExampleAgent -> \\S+\\|RenamedAgent"), 10);
		awaitLine(Pattern.compile("TIMESLICE \\S+\\|RenamedAgent "), 20);

		// The file is sent by path from a "server" subdirectory. The agent must write it into the
		// run directory.
		File sent = new File(new File(sRun.fDirectory, "server"), "remote.properties");
		sent.getParentFile().mkdirs();
		Files.write(sent.toPath(), "sent.by=server\n".getBytes("UTF-8"));
		command("config " + sent);
		awaitLine(Pattern.compile("CONFIG \\S+\\|RenamedAgent remote.properties accepted"), 10);
		assertEquals("sent.by=server\n", AgentJvm.read(new File(sRun.fDirectory, "remote.properties")));
		command("config " + new File(sRun.fDirectory, "commands.pbd"));
		awaitLine(Pattern.compile("REFUSED \\S+ config \\S+: This agent only allows remote transfer of following files: remote.properties"), 10);

		command("resource " + new File(sRun.fDirectory, "commands.pbd"));
		// The file holds exactly kDirectives, so the reported length in characters equals
		// kDirectives.length().
		awaitLine(Pattern.compile("RESOURCE \\S+\\|RenamedAgent \\S+commands.pbd \\(" + kDirectives.length() + " characters\\)\\s+TraceOneMethodOfClass: "), 10);
	}

	/** store, untraced at start, reports once its directive is sent; a bad directive is refused with the reader's message. */
	@Test
	public void c_directivesSentAtRunTimeRedefineLoadedClasses() throws Exception {
		String store = kMetric + "store:Responses Per Interval";
		// store must be absent so far. No earlier test may trace it.
		assertFalse(output().contains(store));
		command("directive TraceOneMethodOfClass: com.dorratra.example.ExampleApplication store BlamePointTracer \"Example|{classname}|{method}\"");
		// ExampleApplication is already loaded, so applying the directive must redefine it.
		awaitLine(Pattern.compile("DIRECTIVES \\S+ stand-in-1.pbd applied: .*redefined \\[[^\\]]*com.dorratra.example.ExampleApplication"), 30);
		awaitLine(Pattern.compile("TIMESLICE \\S+ \\S+ \\(7500 ms\\) " + Pattern.quote(store) + " = [1-9]"), 25);
		command("directive TraceNothing: at all");
		// An unknown keyword is refused, and the reader's message is passed back.
		awaitLine(Pattern.compile("REFUSED \\S+ directive TraceNothing: at all: Directive ignored \\(unknown keyword"), 10);
	}

	private static void command(String line) throws IOException {
		sRun.command(line);
	}

	private static String output() throws IOException {
		return sRun.output();
	}

	private static Matcher awaitLine(Pattern pattern, long seconds) throws Exception {
		return sRun.awaitLine(pattern, 0, seconds);
	}

	private static Matcher awaitLine(Pattern pattern, int from, long seconds) throws Exception {
		return sRun.awaitLine(pattern, from, seconds);
	}
}
