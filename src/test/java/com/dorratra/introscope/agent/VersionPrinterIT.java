/*
 * Runs AgentVersionPrinter with only the built jar on its class path and expects exit 0 and a
 * banner naming the same VM as the test's own java.vm.name.
 */
package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version banner printed by AgentVersionPrinter from the built jar. */
public class VersionPrinterIT {

	@Test
	public void printsTheBanner() throws Exception {
		AgentJvm printer = new AgentJvm(AgentJvm.newDirectory("version"), "-cp", AgentJvm.kAgentJar.getPath(), "com.dorratra.introscope.agent.AgentVersionPrinter");
		assertEquals(printer.output(), 0, printer.waitFor(20));
		String out = printer.output();
		assertTrue(out, out.contains("Agent Release ") && out.contains("(Build ") && out.contains("Using Java VM \"" + System.getProperty("java.vm.name")));
	}
}
