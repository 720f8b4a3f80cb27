/*
 * Runs MergeAdministrator.doMerge on an update directory and a config directory under a temporary
 * folder, then reads the merged profile back with java.util.Properties. It checks values, the key
 * count and property-file escapes. It also checks that a missing update directory throws
 * MergeException without creating the output directory, and that StatusErrorLogger ends its file
 * with the outcome.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeAdministratorTest {
	@Rule
	public TemporaryFolder fTmp = new TemporaryFolder();

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// ISO-8859-1 is the encoding Properties.load(InputStream) reads, so escaped fixture text
		// stays byte for byte.
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void keepsCurrentValuesAddsNewKeysAndCopiesFiles() throws Exception {
		File update = fTmp.newFolder("update");
		File config = fTmp.newFolder("config");
		File merge = new File(fTmp.getRoot(), "merge");
		// The update profile has a leading comment, a key only it has, a value continued on a
		// second line, and a key with an escaped space.
		write(new File(update, "IntroscopeAgent.profile"), "# agent name\nintroscope.agent.agentName=Default\nintroscope.agent.new.key=new\nlong.value=a\\\n  b\nkey\\ with\\ space=u\n");
		write(new File(config, "IntroscopeAgent.profile"), "introscope.agent.agentName=Mine\nlong.value=x\nintroscope.agent.custom=c:\\\\dir\n"
				+ "key\\ with\\ space=\\ lead\nkey\\:with\\=seps=v1\neuro=\\u20ac \\u00e9#\n");
		write(new File(update, "new.pbd"), "TraceOneMethodOfClass: A b BlamePointTracer \"x\"\n");
		write(new File(config, "custom.pbd"), "SkipClass: com.example.C\n");

		MergeAdministrator.doMerge(update.getPath(), config.getPath(), merge.getPath(), false);

		File profile = new File(merge, "IntroscopeAgent.profile");
		Properties merged = load(profile);
		assertEquals("Mine", merged.getProperty("introscope.agent.agentName"));
		assertEquals("new", merged.getProperty("introscope.agent.new.key"));
		assertEquals("x", merged.getProperty("long.value"));
		assertEquals("c:\\dir", merged.getProperty("introscope.agent.custom"));
		assertEquals(" lead", merged.getProperty("key with space"));
		assertEquals("v1", merged.getProperty("key:with=seps"));
		assertEquals("\u20ac \u00e9#", merged.getProperty("euro"));
		// Six keys from the config profile plus the one found only in the update,
		// introscope.agent.new.key, give 7.
		assertEquals(7, merged.size());
		String text = new String(Files.readAllBytes(profile.toPath()), "ISO-8859-1");
		assertTrue(text.startsWith("# agent name"));
		assertTrue(new File(merge, "new.pbd").isFile());
		assertTrue(new File(merge, "custom.pbd").isFile());

		// With the last argument true the update's values win, so long.value becomes "ab": the
		// continuation line is joined and its leading blanks are dropped.
		MergeAdministrator.doMerge(update.getPath(), config.getPath(), merge.getPath(), true);
		assertEquals("Default", load(profile).getProperty("introscope.agent.agentName"));
		assertEquals("ab", load(profile).getProperty("long.value"));
	}

	@Test
	public void missingUpdateDirectoryFails() {
		try {
			MergeAdministrator.doMerge(new File(fTmp.getRoot(), "none").getPath(), null, new File(fTmp.getRoot(), "m").getPath(), false);
			fail();
		} catch (MergeException expected) {
			assertFalse(new File(fTmp.getRoot(), "m").exists());
		}
	}

	@Test
	public void statusFileEndsWithOutcome() throws Exception {
		File status = new File(fTmp.getRoot(), "status.txt");
		StatusErrorLogger logger = new StatusErrorLogger(status.getPath());
		logger.info("started");
		logger.save();
		String ok = new String(Files.readAllBytes(status.toPath()), "UTF-8");
		assertTrue(ok.contains("INFO: started") && ok.trim().endsWith("STATUS: OK"));
		logger.error("broken");
		logger.save();
		String failed = new String(Files.readAllBytes(status.toPath()), "UTF-8");
		assertTrue(failed.contains("ERROR: broken") && failed.trim().endsWith("STATUS: FAILED"));
	}
}
