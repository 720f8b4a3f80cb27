/*
 * Drives each class-loading hook example in its own JVM. With its switch on, it must rewrite
 * ExampleApplication, leave the Journal class unchanged, and get metrics to a shared manager JVM.
 * With its switch off, it must leave the application unchanged and exit normally. Each started JVM
 * is recorded so the After method destroys them all.
 */
package com.dorratra.example.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Each class-loading hook, driven by its example as its host would drive it: with its switch on it
 * rewrites the example application, whose metrics then reach the stand-in manager server; with
 * its switch off it hands the bytes back unchanged.
 */
public class HooksIT {

	/** Example (class name without "Example") and the system property that switches its hook off. */
	private static final String[][] kHooks = {
			{ "PreProcessor", "-Dcom.dorratra.introscope.probebuilder.weblogic.enable=false" },
			{ "AutoProbeLoader", "-Dcom.dorratra.introscope.probebuilder.weblogic.enable=false" },
			{ "WASAutoProbe", "-Dcom.dorratra.introscope.probebuilder.websphere.enable=false" },
			{ "OracleAutoProbe", "-Dcom.dorratra.introscope.probebuilder.oracle.enable=false" },
			{ "HPAutoProbe", "-Dcom.dorratra.introscope.probebuilder.hp.enable=false" },
			{ "IASAutoProbe", "-Dcom.dorratra.introscope.probebuilder.iplanet.appserver.enable=false" },
			{ "IntroscopeAutoProbe", "-Dexample.autoprobe.disabled=true" } };
	private static final String kExample = "com.dorratra.example.ExampleApplication";

	/**
	 * Every JVM started by a test, manager included, so stopJvms destroys them all even after a
	 * failed assertion.
	 */
	private final List fJvms = new ArrayList();

	@After
	public void stopJvms() {
		for (int i = 0; i < fJvms.size(); i++)
			((HostedJvm) fJvms.get(i)).destroy();
	}

	/**
	 * Caller properties go first, because any argument after the main class reaches the program
	 * rather than the JVM. Each hook gets its own working directory under the shared one, and an
	 * agent name ending in Host that the metric pattern matches.
	 */
	private HostedJvm hook(File directory, String hook, File profile, String... properties) throws Exception {
		List arguments = new ArrayList(Arrays.asList(properties));
		arguments.addAll(Arrays.asList("-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(), "-Dcom.dorratra.introscope.agent.agentName=" + hook + "Host",
				"-cp", HostedJvm.kAgentJar + File.pathSeparator + HostedJvm.kTestClasses, "com.dorratra.example.hosts." + hook + "Example", "120"));
		File own = new File(directory, hook);
		own.mkdir();
		HostedJvm jvm = new HostedJvm(own, arguments);
		fJvms.add(jvm);
		return jvm;
	}

	@Test
	public void eachHookRewritesTheExampleWhoseMetricsReachTheServer() throws Exception {
		File directory = HostedJvm.newDirectory("hooks");
		HostedJvm manager = HostedJvm.manager(directory);
		fJvms.add(manager);
		File profile = HostedJvm.profile(directory, manager.getPort());
		// All hosts start before any waiting, so they run side by side and the waits below
		// overlap.
		HostedJvm[] hosts = new HostedJvm[kHooks.length];
		for (int i = 0; i < kHooks.length; i++)
			hosts[i] = hook(directory, kHooks[i][0], profile);
		for (int i = 0; i < kHooks.length; i++) {
			String hook = kHooks[i][0];
			// The rewrite line must come first; the nested Journal class must pass through
			// unchanged.
			assertTrue(hosts[i].output(), hosts[i].awaitOutput(hook + ": " + kExample + " rewritten (", 30000));
			assertTrue(hosts[i].output(), hosts[i].awaitOutput(hook + ": " + kExample + "$Journal unchanged", 30000));
			// naming waits 15 s after the start; then the first interval's metrics come
			Pattern metric = Pattern.compile("TIMESLICE \\S*\\|" + hook + "Host .*Example\\|ExampleApplication\\|order:Responses Per Interval = [1-9]");
			// Hooks are checked in table order, each with up to 90 seconds for its metric to show
			// up in the manager's output.
			assertNotNull(hook + "\n" + manager.output(), manager.awaitMatch(metric, 90000));
		}
	}

	@Test
	public void eachHookSwitchedOffHandsTheBytesBackUnchanged() throws Exception {
		File directory = HostedJvm.newDirectory("hooks-off");
		// No manager is started here; the shipped profile is used as it stands.
		File profile = new File("config/IntroscopeAgent.profile").getAbsoluteFile();
		HostedJvm[] hosts = new HostedJvm[kHooks.length];
		for (int i = 0; i < kHooks.length; i++) {
			List arguments = new ArrayList(Arrays.asList(kHooks[i][1], "-Dcom.dorratra.introscope.agentProfile=" + profile.getPath(), "-cp",
					HostedJvm.kAgentJar + File.pathSeparator + HostedJvm.kTestClasses, "com.dorratra.example.hosts." + kHooks[i][0] + "Example", "0"));
			File own = new File(directory, kHooks[i][0]);
			own.mkdir();
			hosts[i] = new HostedJvm(own, arguments);
			fJvms.add(hosts[i]);
		}
		for (int i = 0; i < kHooks.length; i++) {
			// Each JVM must end on its own within 60 seconds with exit code 0.
			assertEquals(hosts[i].output(), 0, hosts[i].awaitExit(60));
			String out = hosts[i].output();
			// The trailing newline keeps "unchanged" from matching a longer line, and the
			// application must still complete its round.
			assertTrue(out, out.contains(kHooks[i][0] + ": " + kExample + " unchanged\n") && out.contains("ExampleApplication: 1 rounds"));
			// No line may report a rewrite for this hook.
			assertTrue(out, !out.contains(" rewritten ("));
		}
	}
}
