/*
 * Starts real processes through Program: the attach tool AgentCommand from the agent jar, the
 * example application and StandInManagerServer. Each test first finds the example's process id in
 * the tool's virtual machine list. It then attaches with system properties naming the id, the jar
 * and a profile written to a temporary folder, and reads the processes' output. stopPrograms
 * destroys each process started, even when an assertion fails.
 */
package com.dorratra.introscope.api.instrument;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The attach tool against running example applications: it lists them, refuses a wrong id, and
 * attaches Agent.jar, whose agentmain starts the agent there, redefines the loaded example classes
 * (unless told not to) and reports their metrics to the stand-in manager server.
 */
public class AgentCommandIT {
	@Rule
	public TemporaryFolder fTmp = new TemporaryFolder();
	private final List fPrograms = new ArrayList();

	@After
	public void stopPrograms() {
		for (int i = 0; i < fPrograms.size(); i++) {
			((Program) fPrograms.get(i)).destroy();
		}
	}

	private Program start(String... command) throws IOException {
		Program program = new Program(command);
		fPrograms.add(program);
		return program;
	}

	/** Runs the attach tool with the given system properties and returns its output. */
	private String agentCommand(String... properties) throws Exception {
		List command = new ArrayList(Arrays.asList(Program.kJava, "-cp", Program.kAgentJar));
		command.addAll(Arrays.asList(properties));
		command.add("com.dorratra.introscope.api.instrument.AgentCommand");
		// The tool is given a limit of 60 to exit before its output is read.
		Program tool = start((String[]) command.toArray(new String[command.size()]));
		tool.awaitExit(60);
		return tool.output();
	}

	/** Starts the example application under a unique display name and returns its process id, as the tool lists it. */
	private String startExample(Program[] example, String seconds, String token) throws Exception {
		// seconds and token are passed as program arguments so that they appear in the listed
		// display name; the unique token tells this run's example apart from any other.
		example[0] = start(Program.kJava, "-cp", Program.kTestClasses, "com.dorratra.example.ExampleApplication", seconds, token);
		Pattern listed = Pattern.compile("VirtualMachine DisplayName = com\\.dorratra\\.example\\.ExampleApplication " + seconds + " " + token
				+ "\nVirtualMachine Process ID = (\\d+)\n");
		// The example may not be listed yet right after it starts, so the listing is retried up to
		// 10 times with 100 ms pauses; null means it never appeared.
		for (int i = 0; i < 10; i++) {
			String list = agentCommand("-Dcom.dorratra.introscope.displayVirtualMachines=true");
			assertTrue(list, list.startsWith("*****Virtual Machine List*****"));
			Matcher m = listed.matcher(list);
			if (m.find()) {
				return m.group(1);
			}
			Thread.sleep(100);
		}
		return null;
	}

	private String attach(String id, File profile, String... more) throws Exception {
		List properties = new ArrayList(Arrays.asList("-Dcom.dorratra.introscope.agentAttach=true", "-Dcom.dorratra.introscope.virtualMachineId=" + id,
				"-Dcom.dorratra.introscope.agentLocation=" + Program.kAgentJar, "-Dcom.dorratra.introscope.agentProfile=" + profile.getAbsolutePath()));
		properties.addAll(Arrays.asList(more));
		return agentCommand((String[]) properties.toArray(new String[properties.size()]));
	}

	@Test
	public void listsAndAttachesToTheExampleWhichThenReportsItsMetrics() throws Exception {
		Program server = start(Program.kJava, "-cp", Program.kAgentJar + File.pathSeparator + Program.kTestClasses,
				"com.dorratra.stubs.managerserver.StandInManagerServer", "0");
		// The server is started with port 0 and prints the port it actually got; the profile
		// points the agent at that port on 127.0.0.1.
		Matcher listening = server.awaitMatch(Pattern.compile("LISTENING 127\\.0\\.0\\.1:(\\d+)\n"), 30000);
		assertNotNull(server.output(), listening);
		File profile = fTmp.newFile("IntroscopeAgent.profile");
		// example.pbd is copied into the folder that holds the profile, which names it without a
		// directory.
		Files.copy(new File("config/example.pbd").toPath(), new File(fTmp.getRoot(), "example.pbd").toPath());
		FileOutputStream out = new FileOutputStream(profile);
		out.write(("introscope.agent.agentName=AttachedAgent\n"
				+ "introscope.agent.enterprisemanager.connectionorder=DEFAULT\n"
				+ "introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=127.0.0.1\n"
				+ "introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=" + listening.group(1) + "\n"
				+ "introscope.autoprobe.directivesFile=example.pbd\n").getBytes("ISO-8859-1"));
		out.close();

		// 2147483647 is the largest int, used as an id that no running process is expected to
		// have; the tool must report failure.
		String wrong = attach("2147483647", profile);
		assertTrue(wrong, wrong.startsWith("Agent Attaching Failed.\n"));
		assertTrue(wrong, wrong.contains("Please Specify the Paticular Property in order to Execute Agent Attach"));

		Program[] example = new Program[1];
		// 60 rounds keep the example running while the agent attaches and reports.
		String id = startExample(example, "60", "attach-" + System.nanoTime());
		assertNotNull("example application not listed", id);
		String attached = attach(id, profile);
		assertTrue(attached, attached.contains("*****Agent Attaching Completed Successfully*****"));
		// The example's own output must show the agent starting, redefining the loaded classes and
		// rewriting ExampleApplication.
		assertTrue(example[0].output(), example[0].awaitOutput("The agent has started.", 10000));
		assertTrue(example[0].output(), example[0].awaitOutput("Agent Shim: redefining classes = true", 10000));
		assertTrue(example[0].output(), example[0].awaitOutput("Instrumented class com.dorratra.example.ExampleApplication\n", 10000));
		// The redefined example calls its probes through agent.main.AgentShim.kAgent, which agentmain published.
		assertTrue(server.output(), server.awaitOutput("|AttachedAgent", 45000));
		assertTrue(server.output(), server.awaitOutput("Example|ExampleApplication|order:Responses Per Interval = ", 45000));
		assertFalse(example[0].output(), example[0].output().contains("kAgent"));
	}

	@Test
	public void agentRedefineClassesFalseLeavesTheLoadedClassesAlone() throws Exception {
		File profile = fTmp.newFile("IntroscopeAgent.profile");
		Files.copy(new File("config/example.pbd").toPath(), new File(fTmp.getRoot(), "example.pbd").toPath());
		FileOutputStream out = new FileOutputStream(profile);
		out.write("introscope.agent.agentName=NotRedefining\nintroscope.autoprobe.directivesFile=example.pbd\n".getBytes("ISO-8859-1"));
		out.close();
		// One round of the example (over 3 s), time enough for the agent to redefine it if it would.
		Program[] example = new Program[1];
		String id = startExample(example, "1", "noredefine-" + System.nanoTime());
		assertNotNull("example application not listed", id);
		// The tool passes agentRedefineClasses=false. The agent still adds its transformer, as the
		// first expected message shows, but the classes already loaded stay as they are.
		String attached = attach(id, profile, "-Dcom.dorratra.introscope.agentRedefineClasses=false");
		assertTrue(attached, attached.contains("*****Agent Attaching Completed Successfully*****"));
		// Waits for the example's single round to end, so its whole output can be checked.
		example[0].awaitExit(30);
		String output = example[0].output();
		assertTrue(output, output.contains("Entered JavaAgent: adding sTransformer") && output.contains("ExampleApplication: 1 rounds"));
		assertFalse(output, output.contains("redefining classes"));
		assertFalse(output, output.contains("Instrumented class com.dorratra.example.ExampleApplication"));
	}
}
