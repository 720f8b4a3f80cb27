/*
 * Runs ConnecttoAPM, and a helper calling its PATCH method, as separate JVMs against a local
 * StandInAppMapServer, then checks both the program output and the requests the server recorded.
 * One pair of stores made per class gives the server its key store and the child JVMs their trust
 * store.
 */
package com.ca.apm.fieldpacks.sampletests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.stubs.appmap.StandInAppMapServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConnecttoAPM run as a program (its own JVM) against the stand-in app-map server on loopback HTTPS,
 * pointed there by -Dappmap.url and trusting the stand-in's self-signed certificate by
 * -Djavax.net.ssl.trustStore.
 */
public class ConnecttoAPMIT {
	/**
	 * One temporary folder shared by all tests of the class, deleted by JUnit afterwards.
	 */
	@ClassRule
	public static TemporaryFolder sDir = new TemporaryFolder();
	/**
	 * Index 0 goes to the server as its key store, index 1 to each child JVM as its trust store.
	 */
	private static File[] sStores;

	@BeforeClass
	public static void makeStores() throws Exception {
		sStores = StandInAppMapServer.makeStores(sDir.newFolder("stores"));
	}

	/** Calls ConnecttoAPM's PATCH helper (it has no caller in main). */
	public static class Patch {
		public static void main(String[] args) throws Exception {
			Method patch = ConnecttoAPM.class.getDeclaredMethod("patchAttributes", String.class, String.class, String.class);
			patch.setAccessible(true);
			patch.invoke(null, "7", "owner", "team-a");
		}
	}

	/**
	 * Starts the given main class in a fresh JVM with this test's java and class path, stderr
	 * merged into stdout; returns the output and the exit code as strings.
	 */
	private static String[] run(String url, String mainClass) throws Exception {
		Process process = new ProcessBuilder(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"-Dappmap.url=" + url, "-Djavax.net.ssl.trustStore=" + sStores[1].getPath(),
				"-Djavax.net.ssl.trustStorePassword=" + StandInAppMapServer.kStorePassword,
				"-Djavax.net.ssl.trustStoreType=PKCS12", mainClass)).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The output is drained to the end before waiting, so the child never stalls on a full
		// pipe.
		for (int read; (read = in.read(buffer)) != -1;)
			out.write(buffer, 0, read);
		// exitValue is only read after waitFor reports the process ended within 60 seconds;
		// otherwise the assertion fails first.
		assertTrue("program did not end", process.waitFor(60, TimeUnit.SECONDS));
		return new String[] { out.toString("UTF-8"), String.valueOf(process.exitValue()) };
	}

	@Test
	public void printsTheStandInsVerticesUpToTheMatchOnlyAndItsPatchReachesTheStandIn() throws Exception {
		StandInAppMapServer server = new StandInAppMapServer(new File("stubs/servers/com/dorratra/stubs/appmap/vertices.json"), 0, sStores[0]);
		try {
			String[] result = run(server.getUrl(), ConnecttoAPM.class.getName());
			String out = result[0];
			assertEquals(out, "0", result[1]);
			// Output starts with two fixed lines, then the status code 200 and the raw response
			// body.
			assertTrue(out, out.startsWith("abc\ncde\n") && out.contains("\n200\n{\"_embedded\""));
			assertTrue(out, out.contains("No of Vertex: 3\nID : 7\nApplication Name : pensive_ritchie\n"
					+ "Name : Frontends|Microservices|docker-host01|/pensive_ritchie\nHostname : docker-host01\n"
					+ "ID : 9\nApplication Name : tomcat1\nName : Docker|docker-host01|/tomcat1\nHostname : docker-host01\n"
					+ "Read completely"));
			// Vertex 12 follows the matching vertex in the served file, so printing must stop
			// before it.
			assertFalse(out, out.contains("ID : 12"));
			// The GET must be the only request so far and must carry the bearer header.
			assertEquals(Arrays.asList("GET /apm/appmap/vertex Authorization=Bearer YOUR_ACCESS_TOKEN -> 200"), server.getRequests());

			// The second run is a new JVM, but the server keeps its request list, so the PATCH is
			// entry 1.
			result = run(server.getUrl(), Patch.class.getName());
			assertTrue(result[0], result[0].contains("Patch Status Code =200"));
			// The body is a JSON array holding one object with the id and the single attribute.
			assertEquals("PATCH /apm/appmap/vertex Authorization=Bearer YOUR_ACCESS_TOKEN body=[{\"id\":\"7\",\"attributes\":{\"owner\":\"team-a\"}}] -> 200",
					server.getRequests().get(1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aBodyTheMapperCannotReadEndsInItsException() throws Exception {
		// vertex is an object here rather than an array, which the mapper cannot bind.
		File unreadable = sDir.newFile("unreadable.json");
		FileOutputStream file = new FileOutputStream(unreadable);
		file.write("{\"_embedded\":{\"vertex\":{\"id\":\"7\"}}}".getBytes("UTF-8"));
		file.close();
		StandInAppMapServer server = new StandInAppMapServer(unreadable, 0, sStores[0]);
		try {
			String[] result = run(server.getUrl(), ConnecttoAPM.class.getName());
			// The exception escapes main, so the JVM prints it as uncaught and exits with a
			// non-zero code.
			assertTrue(result[0], result[0].contains("Exception in thread \"main\" com.fasterxml.jackson.databind.exc.MismatchedInputException"));
			assertFalse(result[0], result[0].contains("Read completely"));
			assertFalse("0".equals(result[1]));
		} finally {
			server.stop();
		}
	}
}
