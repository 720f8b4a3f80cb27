package com.dorratra.introscope.agent.errors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;
import com.dorratra.introscope.agent.environment.RecordingApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The README example under the agent (RecordingApplication in place of the server): its method
 * cancel throws each round. With a throttle of 4 snapshots and one error message ignored.
 */
public class ErrorReportingIT {

	@Test
	public void aThrowingMethodIsCountedAndSendsThrottledSnapshotsWithMessageAndStack() throws Exception {
		File directory = AgentJvm.newDirectory("errors");
		// The leading * lets the ignore pattern match whatever comes before the message. Stalls
		// are off so that no stall traces join the EVENT lines.
		File profile = RecordingApplication.writeProfile(directory,
				"introscope.agent.errorsnapshots.throttle=4\nintroscope.agent.errorsnapshots.ignore.0=*order 3 already shipped\nintroscope.agent.stalls.enable=false");
		// There are 2 harvests, 3500 ms apart, over a 6-second example, with at most 25 seconds to
		// run. The harvests come at 4500 ms (3500 + 1000) and then 8000 ms.
		String output = RecordingApplication.run(directory, profile, 25, "2", "3500", "6");

		// The error count of the first harvest has to be at least 1.
		Matcher errors = Pattern.compile("(?m)^METRIC 1 Example\\|ExampleApplication\\|cancel:Errors Per Interval = (\\d+) ").matcher(output);
		assertTrue(output, errors.find() && Integer.parseInt(errors.group(1)) >= 1);

		List snapshots = new ArrayList();
		Matcher events = Pattern.compile("(?m)^EVENT .*$").matcher(output);
		while (events.find()) {
			assertFalse(events.group(), events.group().contains("order 3 already shipped"));
			if (events.group().contains("cancel: java.lang.IllegalStateException"))
				snapshots.add(events.group());
		}
		// the ignored error takes no place in the throttle: orders 1, 2, 4 and 5 (a later throttle period may let more through)
		assertTrue(output, snapshots.size() >= 4);
		String first = (String) snapshots.get(0);
		// An error snapshot is a round trace of type ErrorSnapshot with cancel as its first
		// subnode; \\d allows a single-digit harvest only.
		assertTrue(first, first.matches("EVENT \\d Example\\|ExampleApplication\\|round \\{.*Trace Type=ErrorSnapshot.*\\} > Example\\|ExampleApplication\\|cancel \\{.*"));
		assertTrue(first, first.contains("Error Message=Example|ExampleApplication|cancel: java.lang.IllegalStateException: order 1 already shipped"));
		assertTrue(first, first.contains("Exception=java.lang.IllegalStateException: order 1 already shipped"));
		// With order 3 ignored, the fourth snapshot is order 5.
		assertTrue(((String) snapshots.get(3)).contains("order 5 already shipped"));
		assertTrue(output, output.contains("Temporarily throttling the errors sent because more than 4 have occurred in a short time"));
	}
}
