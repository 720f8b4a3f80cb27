package com.dorratra.introscope.agent.trace.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.AgentJvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The JDBC tracers of config/jdbc.pbd, from the extension target/ext/Agent-jdbc.jar, on the
 * statements of two H2 in-memory databases (JdbcHarvestingApplication): each execute counted under
 * its database's URL and the driver's name, with no error per call.
 */
public class JdbcMetricsIT {

	@Test
	public void executesAreCountedPerDatabaseUrlAndDriverName() throws Exception {
		File directory = AgentJvm.newDirectory("jdbc");
		File config = AgentJvm.kProfile.getParentFile();
		// (?m) makes ^ and $ match at each line of the profile. Backslashes become '/' because a
		// properties file treats '\' as an escape.
		String profile = AgentJvm.read(AgentJvm.kProfile)
				.replaceAll("(?m)^introscope.autoprobe.directivesFile=.*$", "introscope.autoprobe.directivesFile=" + new File(config, "jdbc.pbd").getPath().replace('\\', '/'))
				.replaceAll("(?m)^introscope.agent.extensions.directory=.*$", "introscope.agent.extensions.directory=" + new File(AgentJvm.kAgentJar.getParentFile(), "ext").getPath().replace('\\', '/'));
		File profileFile = new File(directory, "IntroscopeAgent.profile");
		Files.write(profileFile.toPath(), profile.getBytes("UTF-8"));
		// The H2 jar location is added to the child JVM's class path.
		String h2 = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		AgentJvm jvm = new AgentJvm(directory, "-javaagent:" + AgentJvm.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profileFile, "-cp",
				AgentJvm.kTestClasses + File.pathSeparator + h2, JdbcHarvestingApplication.class.getName());
		// The child must exit with 0 within the wait, and its output is shown if it does not.
		assertEquals(jvm.output(), 0, jvm.waitFor(30));
		String output = jvm.output();
		// orders: the table, three inserts; three counts and the bad query. stock: the table, two inserts; two counts
		assertCount(output, "jdbc%h2%mem%orders", "Updates Per Second", 4);
		assertCount(output, "jdbc%h2%mem%orders", "Queries Per Second", 4);
		assertCount(output, "jdbc%h2%mem%stock", "Updates Per Second", 3);
		assertCount(output, "jdbc%h2%mem%stock", "Average Query Time (ms)", 2);
		// the name formatter failing on a call logs "The metric name ... is not valid."
		assertFalse(output, output.contains("is not valid") || output.contains("NoClassDefFoundError"));
	}

	private static void assertCount(String output, String database, String metric, int count) {
		// The ':' of the database URL appears as '%' in the name, so jdbc:h2:mem:orders becomes
		// jdbc%h2%mem%orders.
		String line = "METRIC Backends|" + database + "|H2 JDBC Driver:" + metric + " = ";
		int at = output.indexOf(line);
		assertTrue(line + " in\n" + output, at >= 0);
		// Only the metric's own line is checked, for the count followed by "ms".
		assertTrue(line + "... count " + count + " in\n" + output, output.substring(at, output.indexOf('\n', at)).matches(".* count " + count + " ms .*"));
	}
}
