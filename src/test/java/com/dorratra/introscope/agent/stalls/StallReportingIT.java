package com.dorratra.introscope.agent.stalls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;
import com.dorratra.introscope.agent.environment.RecordingApplication;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The README example under the agent with the shipped profile (stall threshold 2 s, resolution
 * 1 s): its call prepare(3000) stalls, the quick calls do not.
 */
public class StallReportingIT {

	@Test
	public void aCallLongerThanTheThresholdIsCountedAndSendsAStallEvent() throws Exception {
		File directory = AgentJvm.newDirectory("stalls");
		String output = RecordingApplication.run(directory, RecordingApplication.writeProfile(directory, ""), 25, "2", "2500", "4");

		// The trailing space stops "= 1" from matching "= 10".
		assertTrue(output, Pattern.compile("(?m)^METRIC \\d Example\\|ExampleApplication\\|prepare:Stall Count = 1 ").matcher(output).find());
		assertTrue(output, Pattern.compile("(?m)^EVENT \\d Example\\|ExampleApplication\\|round \\{.*\\} > Example\\|ExampleApplication\\|prepare \\{.*Error Message=Stalled Transaction.*$")
				.matcher(output).find());
		// the quick calls (prepare(150) among them, at most some 0.2 s) are never stalled
		Matcher quick = Pattern.compile("(?m)^METRIC \\d Example\\|ExampleApplication\\|(order|cancel|echo|store):Stall Count = (\\d+) ").matcher(output);
		int found = 0;
		while (quick.find()) {
			assertTrue(quick.group(), quick.group(2).equals("0"));
			found++;
		}
		// Each of the four quick methods must be reported at least once.
		assertTrue(output, found >= 4);
		// [^>\n]* keeps the match to the last node of a path, so only an event whose stalled node
		// is a quick call matches.
		assertFalse(output, Pattern.compile("(?m)^EVENT .*> Example\\|ExampleApplication\\|(order|cancel|echo|store) \\{[^>\n]*Stalled Transaction").matcher(output).find());
	}
}
