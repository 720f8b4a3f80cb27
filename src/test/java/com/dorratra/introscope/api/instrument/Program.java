package com.dorratra.introscope.api.instrument;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;

/** A program started by a test in its own JVM; its output (stdout and stderr) is gathered as it comes. */
class Program {
	/**
	 * This is the java of the JVM running the tests, so the programs it starts run on the same
	 * Java.
	 */
	static final String kJava = new File(System.getProperty("java.home"), "bin/java").getPath();
	/** Agent.jar and the compiled tests and examples, as built by Maven (the tests run in the project directory). */
	static final String kAgentJar = new File("target/Agent.jar").getAbsolutePath();
	/**
	 * These paths are relative, so they resolve against the working directory, which must be the
	 * project directory.
	 */
	static final String kTestClasses = new File("target/test-classes").getAbsolutePath();

	private final Process fProcess;
	/**
	 * A StringBuffer is used because the pump thread appends to it while the test thread reads it.
	 */
	private final StringBuffer fOutput = new StringBuffer();

	Program(String... command) throws IOException {
		// Merging stderr into stdout lets one pump drain both streams, so the child never blocks
		// on a full pipe.
		fProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The thread is named after the last word of the command, which is the main class or its
		// last argument.
		Thread pump = new Thread("output of " + command[command.length - 1]) {
			public void run() {
				try {
					InputStream in = fProcess.getInputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;) {
						fOutput.append(new String(buffer, 0, n, "UTF-8"));
					}
				} catch (IOException e) {
				}
			}
		};
		// As a daemon, a pump that is still reading cannot keep the test JVM from exiting.
		pump.setDaemon(true);
		pump.start();
	}

	String output() {
		return fOutput.toString();
	}

	/** Waits until the output holds the text; false when it has not come within the time. */
	boolean awaitOutput(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (fOutput.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/** Waits until the output holds a match of the pattern; the match, or null when none has come within the time. */
	Matcher awaitMatch(Pattern pattern, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Matcher m;
		// Each poll matches against a fresh snapshot of the output, and the returned Matcher keeps
		// that snapshot, so its groups stay readable.
		while (!(m = pattern.matcher(output())).find()) {
			if (System.currentTimeMillis() > end) {
				return null;
			}
			Thread.sleep(50);
		}
		return m;
	}

	/** Waits for the end of the program and of its output; returns the exit value. */
	int awaitExit(long seconds) throws InterruptedException {
		assertTrue("program did not end:\n" + output(), fProcess.waitFor(seconds, TimeUnit.SECONDS));
		// The process can end before the pump has appended its last bytes, so this pause lets the
		// tail of the output arrive.
		Thread.sleep(100);
		return fProcess.exitValue();
	}

	void destroy() {
		// This kills the process without waiting for it to end.
		fProcess.destroyForcibly();
	}
}
