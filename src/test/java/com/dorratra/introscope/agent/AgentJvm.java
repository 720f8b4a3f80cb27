package com.dorratra.introscope.agent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A JVM started by the *IT tests on the built target/Agent.jar; its output goes to a file of its working directory. */
public final class AgentJvm {

	/**
	 * Absolute, because each child runs in its own working directory.
	 */
	public static final File kAgentJar = new File("target/Agent.jar").getAbsoluteFile();
	public static final File kTestClasses = new File("target/test-classes").getAbsoluteFile();
	public static final File kProfile = new File("config/IntroscopeAgent.profile").getAbsoluteFile();

	private final Process fProcess;
	private final File fDirectory;
	private final File fOutput;

	public AgentJvm(File directory, String... arguments) throws IOException {
		List command = new ArrayList();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(arguments));
		fDirectory = directory;
		fOutput = new File(directory, "output.txt");
		// Output goes straight to a file, so no reading thread is needed and the file stays for
		// inspection. output() rereads the whole file each time.
		fProcess = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).redirectOutput(fOutput).start();
	}

	/** The exit value, or -1 if the JVM had not ended within the time and was killed. */
	public int waitFor(long seconds) throws InterruptedException {
		// A JVM still running at the deadline is killed and waited for, so it is gone before -1 is
		// returned.
		if (!fProcess.waitFor(seconds, TimeUnit.SECONDS)) {
			fProcess.destroyForcibly().waitFor();
			return -1;
		}
		return fProcess.exitValue();
	}

	public String output() throws IOException {
		return read(fOutput);
	}

	public File getDirectory() {
		return fDirectory;
	}

	public static String read(File file) throws IOException {
		// A file never written, such as a log the agent did not create, reads as "".
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/** A new working directory under target/, kept for a look after a failure. */
	public static File newDirectory(String prefix) throws IOException {
		// Never deleted.
		return Files.createTempDirectory(new File("target").toPath(), prefix).toFile().getAbsoluteFile();
	}
}
