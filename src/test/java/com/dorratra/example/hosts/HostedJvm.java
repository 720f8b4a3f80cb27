package com.dorratra.example.hosts;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A JVM started by the hosted-entry-point ITs in its own working directory; its output is gathered as it comes. */
class HostedJvm {
	/**
	 * Absolute paths, because each child JVM runs in its own temporary directory, where relative
	 * paths would not resolve.
	 */
	static final String kAgentJar = new File("target/Agent.jar").getAbsolutePath();
	static final String kTestClasses = new File("target/test-classes").getAbsolutePath();

	private final Process fProcess;
	/**
	 * A StringBuffer, because the pump thread appends while the test thread reads.
	 */
	private final StringBuffer fOutput = new StringBuffer();

	HostedJvm(File directory, List arguments) throws IOException {
		List command = new ArrayList();
		// The same Java installation as the JVM running the tests.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(arguments);
		// Standard error is merged into standard output, so one pump drains everything. If the
		// stream were not drained, the child could block once the pipe fills.
		fProcess = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
		Thread pump = new Thread("output") {
			public void run() {
				try {
					InputStream in = fProcess.getInputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;)
						fOutput.append(new String(buffer, 0, n, "UTF-8"));
				} catch (IOException e) {
				}
			}
		};
		// A daemon thread, so that a pump still blocked on read never keeps the test JVM alive.
		pump.setDaemon(true);
		pump.start();
	}

	/** The stand-in manager server on a free loopback port; its port is in getPort's match. */
	static HostedJvm manager(File directory) throws IOException {
		return new HostedJvm(directory, Arrays.asList("-cp", kAgentJar + File.pathSeparator + kTestClasses, "com.dorratra.stubs.managerserver.StandInManagerServer", "0"));
	}

	String getPort() throws InterruptedException {
		// Blocks for up to 30 s, until the manager prints the port it bound.
		Matcher m = awaitMatch(Pattern.compile("LISTENING 127\\.0\\.0\\.1:(\\d+)\n"), 30000);
		assertNotNull(output(), m);
		return m.group(1);
	}

	/** The project's profile and the directive files (default example.pbd), copied to the directory, with the manager server's port. */
	static File profile(File directory, String port, String... directives) throws IOException {
		// An empty list of directive files means the default example.pbd alone.
		if (directives.length == 0)
			directives = new String[] { "example.pbd" };
		for (int i = 0; i < directives.length; i++)
			Files.copy(new File("config", directives[i]).toPath(), new File(directory, directives[i]).toPath());
		// ISO-8859-1 maps each byte to one char and back, so everything but the replaced values is
		// written out byte for byte.
		String text = new String(Files.readAllBytes(new File("config/IntroscopeAgent.profile").toPath()), "ISO-8859-1");
		// (?m) lets ^ and $ match at each line. Only keys at the start of a line change, so lines
		// commented out with # are left alone. The extensions path goes through quoteReplacement
		// because replaceAll would otherwise read backslashes or $ in it as group references.
		text = text.replaceAll("(?m)^(introscope\\.agent\\.enterprisemanager\\.transport\\.tcp\\.port\\.DEFAULT)=.*$", "$1=" + port)
				.replaceAll("(?m)^(introscope\\.autoprobe\\.directivesFile)=.*$", "$1=" + String.join(",", directives))
				.replaceAll("(?m)^(introscope\\.agent\\.extensions\\.directory)=.*$", "$1=" + Matcher.quoteReplacement(new File("target/ext").getAbsolutePath()));
		File profile = new File(directory, "IntroscopeAgent.profile");
		Files.write(profile.toPath(), text.getBytes("ISO-8859-1"));
		return profile;
	}

	/** The jars of the test class path (Maven's, not the booter's) whose file names contain one of the words. */
	static String jars(String... words) {
		// Falls back to java.class.path when the Surefire property is absent.
		String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		StringBuilder jars = new StringBuilder();
		String[] entries = path.split(File.pathSeparator);
		for (int i = 0; i < entries.length; i++) {
			String name = new File(entries[i]).getName();
			for (int j = 0; j < words.length; j++) {
				if (name.endsWith(".jar") && name.contains(words[j])) {
					// Each match is prefixed with the separator, so the result can be appended
					// straight to a class path, and is "" when nothing matches. The break adds a
					// jar matching two words only once.
					jars.append(File.pathSeparator).append(entries[i]);
					break;
				}
			}
		}
		return jars.toString();
	}

	static File newDirectory(String prefix) throws IOException {
		// Kept under target/, not deleted, so it can be inspected afterwards.
		return Files.createTempDirectory(new File("target").toPath(), prefix).toFile().getAbsoluteFile();
	}

	/** The sum of the values of the metric over the TIMESLICE lines so far. */
	long sum(String metric) {
		long sum = 0;
		// The metric name is quoted, since names contain |, $ and parentheses. The trailing space
		// ends the value. For example, lines "... = 4 " and "... = 2 " give 6.
		for (Matcher m = Pattern.compile("TIMESLICE .* " + Pattern.quote(metric) + " = (\\d+) ").matcher(output()); m.find();)
			sum += Long.parseLong(m.group(1));
		return sum;
	}

	/** Writes the line to the JVM's standard input. */
	void send(String line) throws IOException {
		fProcess.getOutputStream().write((line + "\n").getBytes("UTF-8"));
		fProcess.getOutputStream().flush();
	}

	String output() {
		return fOutput.toString();
	}

	/** Waits until the output holds a match of the pattern; the match, or null when none has come within the time. */
	Matcher awaitMatch(Pattern pattern, long millis) throws InterruptedException {
		// Rescans the whole output every 100 ms. The deadline is checked only after a failed scan,
		// so a match present at the last scan still counts.
		long end = System.currentTimeMillis() + millis;
		Matcher m;
		while (!(m = pattern.matcher(output())).find()) {
			if (System.currentTimeMillis() > end)
				return null;
			Thread.sleep(100);
		}
		return m;
	}

	boolean awaitOutput(String text, long millis) throws InterruptedException {
		// Quoted, so parentheses and $ in the text are matched literally.
		return awaitMatch(Pattern.compile(Pattern.quote(text)), millis) != null;
	}

	/** The exit value, or -1 when the JVM had not ended within the time (it is then killed). */
	int awaitExit(long seconds) throws InterruptedException {
		boolean ended = fProcess.waitFor(seconds, TimeUnit.SECONDS);
		if (!ended)
			fProcess.destroyForcibly().waitFor();
		// After the exit, gives the pump thread a moment to append the last output before callers
		// read it.
		Thread.sleep(100);
		return ended ? fProcess.exitValue() : -1;
	}

	void destroy() {
		// Does not wait for the process to end.
		fProcess.destroyForcibly();
	}
}
