/*
 * Runs the UpgradeValidation example in its own JVM twice: once against a prepared update
 * directory and once against a directory that was never created. Each run is checked through three
 * channels: the exit value, the status file the validation writes, and the "validate returned"
 * line in its output. After the good run, the merged profile is checked as well. Both runs share
 * the installed profile under fTmp/config, because validate always passes that directory.
 */
package com.dorratra.introscope.api.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The upgrade example (examples/.../upgrade/UpgradeValidation) calls JavaAgent.validate as an upgrade tool would. */
public class JavaAgentValidateIT {
	@Rule
	public TemporaryFolder fTmp = new TemporaryFolder();

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// ISO-8859-1 is the encoding Properties.load(InputStream) reads, so the written profile
		// loads back with the same characters.
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	private Program validate(String update, File merge, File status) throws IOException {
		return new Program(Program.kJava, "-cp", Program.kAgentJar + File.pathSeparator + Program.kTestClasses,
				"com.dorratra.example.upgrade.UpgradeValidation", update, new File(fTmp.getRoot(), "config").getPath(), merge.getPath(), status.getPath());
	}

	@Test
	public void mergesThenValidatesAndABadUpdateDirectoryFails() throws Exception {
		write(new File(fTmp.getRoot(), "update/IntroscopeAgent.profile"), "introscope.agent.agentName=Default\nintroscope.agent.new.key=new\n");
		write(new File(fTmp.getRoot(), "config/IntroscopeAgent.profile"), "introscope.agent.agentName=Upgraded\n");
		File merge = new File(fTmp.getRoot(), "merge");
		File status = new File(fTmp.getRoot(), "status.txt");
		Program program = validate(new File(fTmp.getRoot(), "update").getPath(), merge, status);
		// The collected output is the assertion message, so a wrong exit value shows what the
		// child JVM printed.
		assertEquals(program.output(), 0, program.awaitExit(60));
		String text = new String(Files.readAllBytes(status.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("INFO: Artifact: Agent.jar name: "));
		assertTrue(text, text.endsWith("STATUS: OK\n"));
		assertTrue(program.output(), program.output().contains("validate returned true"));
		Properties merged = new Properties();
		InputStream in = new FileInputStream(new File(merge, "IntroscopeAgent.profile"));
		merged.load(in);
		in.close();
		// The merge keeps the installed value of an existing key (Upgraded, not the update's
		// Default) but takes keys that only the update has.
		assertEquals("Upgraded", merged.getProperty("introscope.agent.agentName"));
		assertEquals("new", merged.getProperty("introscope.agent.new.key"));

		File badStatus = new File(fTmp.getRoot(), "bad.txt");
		// Nothing is ever written under "none", so the update directory is missing and the run
		// must end with exit value 1 and a FAILED status.
		program = validate(new File(fTmp.getRoot(), "none").getPath(), new File(fTmp.getRoot(), "merge2"), badStatus);
		assertEquals(program.output(), 1, program.awaitExit(60));
		text = new String(Files.readAllBytes(badStatus.toPath()), "UTF-8");
		assertTrue(text, text.contains("ERROR: Update directory not found: ") && text.endsWith("STATUS: FAILED\n"));
		assertTrue(program.output(), program.output().contains("validate returned false"));
	}
}
