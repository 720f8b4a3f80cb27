/*
 * check either returns quietly or throws an IOException whose message names the file and line.
 * refusal turns an acceptance into a test failure and otherwise hands back that message for the
 * assertions.
 */
package com.dorratra.introscope.agent.beans.dynamicinstrumentation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** Directives sent by the server are taken whole or refused with the directive reader's messages. */
public class AgentDynamicDirectivesBeanTest {

	private static String refusal(String text) throws Exception {
		try {
			AgentDynamicDirectivesBean.check("sent.pbd", text.getBytes("UTF-8"));
		} catch (IOException e) {
			return e.getMessage();
		}
		// fail always throws; the return after it is there only because the method must return a
		// value.
		fail("accepted: " + text);
		return null;
	}

	@Test
	public void aTraceDirectiveIsTakenAndAnyIgnoredLineRefusesTheFile() throws Exception {
		String good = "TraceOneMethodOfClass: com.dorratra.example.ExampleApplication store BlamePointTracer \"Example|{classname}|{method}\"\n";
		AgentDynamicDirectivesBean.check("sent.pbd", good.getBytes("UTF-8"));
		String bad = refusal(good + "TraceNothing: at all\n");
		// The unknown keyword is on the second line, so the message names sent.pbd:2.
		assertTrue(bad, bad.contains("unknown keyword") && bad.contains("sent.pbd:2"));
		String tracer = refusal("TraceOneMethodOfClass: com.dorratra.example.ExampleApplication store NoSuchTracer \"Example|x\"\n");
		assertTrue(tracer, tracer.contains("unknown tracer NoSuchTracer"));
		String empty = refusal("# nothing but a comment\nSkipClass: com.dorratra.example.ExampleApplication\n");
		// Only a comment and a skip directive: the file is refused for having no trace or replace
		// directive.
		assertTrue(empty, empty.startsWith("No trace or replace directive in sent.pbd"));
	}
}
