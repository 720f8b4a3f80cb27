package com.dorratra.stubs.managerserver;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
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
	/**
	 * The metric prefix the directive's "Example|{classname}|{method}" yields for prepare.
	 */
	private static final String kPrepare = "Example|ExampleApplication|prepare";
	private static final String kDirectives = "SetTracerClassMapping: BlamePointTracer com.dorratra.introscope.agent.trace.hc2.BlamePointTracer\n"
			+ "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication prepare BlamePointTracer \"Example|{classname}|{method}\"\n";

	private static ExampleRun sRun;

	@BeforeClass
	public static void start() throws Exception {
		sRun = new ExampleRun("triggers", kDirectives, "");
		// The example runs 90 s, and both tests must finish within that time.
		sRun.start("90");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (sRun != null) sRun.stop();
	}

	/** A trigger under prepare's time is accepted and prepare's transactions come back as auto traces; cleared, they stop. */
	@Test
	public void triggerUnderTheResponseTimeSendsAutoTraces() throws Exception {
		command("triggers " + kPrepare + ":Average Response Time (ms) 100");
		// Later lines are searched from the end of this acceptance line, so a transaction printed
		// before the trigger does not count.
		int set = awaitLine(Pattern.compile("TRIGGERS \\S+ set AgentMetricThresholdTrigger \\[fMetric=" + Pattern.quote(kPrepare) + ":Average Response Time \\(ms\\)\\(\\d+\\), fElapsedTimeThreshold=100\\]: true"), 0, 10).end();
		// Only transactions marked with "Autotrace Trigger Criteria" come from the trigger.
		awaitLine(Pattern.compile("TRANSACTION \\S+ " + Pattern.quote(kPrepare) + " start=\\S+ duration=\\d+ ms \\{[^\\n]*Autotrace Trigger Criteria="), set, 20);
		command("triggers clear");
		awaitLine(Pattern.compile("TRIGGERS \\S+ cleared: true"), set, 10);
	}

	/** After its first slice, each hc2 metric's slice spans its own interval (not 0, none or the first call on). */
	@Test
	public void hc2SlicesSpanTheirOwnInterval() throws Exception {
		Pattern responses = Pattern.compile(Pattern.quote(kPrepare + ":Responses Per Interval = "));
		// Three Responses Per Interval lines, each found after the last, so every prepare metric
		// has had slices after its first.
		awaitLine(responses, awaitLine(responses, awaitLine(responses, 0, 10).end(), 20).end(), 20);
		Matcher slice = Pattern.compile("TIMESLICE \\S+ (\\d+):(\\d+):(\\d+)-(\\d+):(\\d+):(\\d+) \\(7500 ms\\) (" + Pattern.quote(kPrepare) + ":[^=]+) = ")
				.matcher(sRun.output());
		Set seen = new HashSet();
		while (slice.find()) {
			int[] t = new int[6];
			for (int i = 0; i < 6; i++) t[i] = Integer.parseInt(slice.group(i + 1));
			// Seconds from start to end of the slice. The +86400 modulo handles midnight:
			// 23:59:58-00:00:05 gives -86393 + 86400 = 7.
			int seconds = ((t[3] - t[0]) * 3600 + (t[4] - t[1]) * 60 + t[5] - t[2] + 86400) % 86400;
			// A metric's first slice is skipped. Later ones must lie within 5..10 s of the 7.5 s
			// interval, allowing for whole-second clock times.
			if (!seen.add(slice.group(7))) assertTrue(slice.group(), seconds >= 5 && seconds <= 10);
		}
		// At least four distinct prepare metrics must have reported.
		assertTrue(seen.toString(), seen.size() >= 4);
	}

	private static void command(String line) throws IOException {
		sRun.command(line);
	}

	private static Matcher awaitLine(Pattern pattern, int from, long seconds) throws Exception {
		return sRun.awaitLine(pattern, from, seconds);
	}
}
