/*
 * Reads the shipped config/io.pbd through Directives.read and checks its replacement map, keyed by
 * slash-separated JDK class names, and its list of skipped classes.
 */
package com.dorratra.introscope.agent.probe.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.transformer.Directives;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IoDirectivesTest {

	/** The transformer refuses a replacement that lacks a public constructor of the JDK class it replaces. */
	@Test
	public void everyManagedClassOfTheShippedDirectivesReplacesItsJdkClassAndTheJdkIsLeftAlone() {
		// The path is relative to the working directory, so the test must run from the project
		// root.
		Directives d = Directives.read(Collections.singletonList(new File("config/io.pbd")), null);
		Map expected = new HashMap();
		expected.put("java/net/Socket", "com/dorratra/introscope/agent/probe/net/ManagedSocket");
		expected.put("java/net/ServerSocket", "com/dorratra/introscope/agent/probe/net/ManagedServerSocket");
		expected.put("java/net/DatagramSocket", "com/dorratra/introscope/agent/probe/net/ManagedDatagramSocket");
		expected.put("java/io/FileInputStream", "com/dorratra/introscope/agent/probe/io/ManagedFileInputStream");
		expected.put("java/io/FileOutputStream", "com/dorratra/introscope/agent/probe/io/ManagedFileOutputStream");
		// Map equality means any extra or missing replacement fails the test.
		assertEquals(expected, d.getReplacements());
		// The replaced JDK class ServerSocket and sun/net/NetworkClient are themselves skipped,
		// while the example application is not.
		assertTrue(d.isSkipped("java/net/ServerSocket") && d.isSkipped("sun/net/NetworkClient") && !d.isSkipped("com/dorratra/example/ExampleApplication"));
	}
}
