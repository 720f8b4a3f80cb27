package com.dorratra.introscope.agent.environment;

import com.dorratra.example.ExampleApplication;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentJvm;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.probe.lang.ManagedThread;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Run under -javaagent by the error, stall and platform ITs: takes the place of the server
 * connection, runs the README example's main for the given seconds (optionally beside two threads
 * made as a rewritten "new Thread(...)" makes them), and harvests at the given period (the first a second later), printing
 * each harvest as "HARVEST n", "METRIC n name = value count c" and "EVENT n resource {parameters}
 * > called resource {parameters} ...".
 * Arguments: harvests, period in ms, example seconds, [threads].
 */
public class RecordingApplication {

	/**
	 * The harvest number is printed with each line; it is left at harvests + 1 once the loop ends.
	 */
	private static int sHarvest;

	/** Sleeps until interrupted. */
	public static class Worker implements Runnable {
		public void run() {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ACommonAgent agent = (ACommonAgent) AgentShim.getAgent();
		// The proxy stands in for the transport. Metrics arrive as the second argument of
		// reportTimeslice and traces as the first of reportTransactions.
		agent.setNewTransport((IServerConnectionManager) Proxy.newProxyInstance(RecordingApplication.class.getClassLoader(),
				new Class[] { IServerConnectionManager.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] a) {
						if (method.getName().equals("reportTimeslice"))
							print((AgentMetricData[]) a[1]);
						else if (method.getName().equals("reportTransactions"))
							print((TransactionComponentData[]) a[0]);
						// Boolean methods answer false and all others null; a method returning
						// another primitive type would throw NullPointerException here.
						return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		int harvests = Integer.parseInt(args[0]);
		long period = Long.parseLong(args[1]);
		// The example gets only the seconds.
		final String[] exampleArgs = { args[2] };
		// A fourth argument, whatever its value, starts the two workers.
		Thread[] workers = new Thread[args.length > 3 ? 2 : 0];
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new ManagedThread(new Worker());
			// As daemons, the workers cannot keep the JVM alive.
			workers[i].setDaemon(true);
			workers[i].start();
		}
		Thread example = new Thread(new Runnable() {
			public void run() {
				try {
					ExampleApplication.main(exampleArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		example.start();
		// The ms period counts from the start of the example; harvests run on this thread while
		// the example runs beside it.
		for (sHarvest = 1; sHarvest <= harvests; sHarvest++) {
			// a second more before the first harvest, so that each harvest holds one run of the
			// pollers and of the thread monitor that started (at their period) with the agent and the threads
			Thread.sleep(sHarvest == 1 ? period + 1000 : period);
			System.out.println("HARVEST " + sHarvest);
			agent.harvest(System.currentTimeMillis(), 1);
		}
		// DONE is printed only after the example ends, and run() requires it.
		example.join();
		for (int i = 0; i < workers.length; i++)
			workers[i].interrupt();
		System.out.println("DONE");
	}

	private static void print(AgentMetricData[] data) {
		for (int i = 0; i < data.length; i++) {
			IMetricDataValue value = data[i].getDataValue();
			String text = value.dataIsAbsent() ? "absent" : value instanceof ANumericalTimeslicedValue ? ((ANumericalTimeslicedValue) value).getValueAsString()
					: value instanceof ATimeslicedValue ? ((ATimeslicedValue) value).getValueAsString() : String.valueOf(value);
			System.out.println("METRIC " + sHarvest + " " + data[i].getAgentMetric().getAttributeURL() + " = " + text + " count " + value.getDataPointCount());
		}
	}

	private static void print(TransactionComponentData[] events) {
		for (int i = 0; i < events.length; i++) {
			StringBuffer line = new StringBuffer("EVENT ").append(sHarvest);
			// Only the first subnode of each level is followed; sibling components are not
			// printed.
			for (TransactionComponentData c = events[i]; c != null; c = c.getSubNodeCount() > 0 ? (TransactionComponentData) c.getSubNode(0) : null)
				line.append(c == events[i] ? " " : " > ").append(c.getResource()).append(' ').append(c.getParameters());
			System.out.println(line);
		}
	}

	/**
	 * Writes the shipped profile into the directory with its directive files named by absolute
	 * path, and the extra lines after it (a later line wins), and returns the written file.
	 */
	public static File writeProfile(File directory, String extraLines) throws IOException {
		// The written paths use forward slashes on every platform.
		String configDirectory = AgentJvm.kProfile.getParentFile().getPath().replace('\\', '/') + "/";
		String profile = AgentJvm.read(AgentJvm.kProfile);
		// (?m) makes ^ and $ match each line; only the first directivesFile line is rewritten.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^introscope.autoprobe.directivesFile=(.*)$").matcher(profile);
		if (m.find()) {
			// Each comma-separated entry, spaces around the commas dropped, gets the config
			// directory put in front of it.
			String[] files = m.group(1).trim().split("\\s*,\\s*");
			StringBuffer absolute = new StringBuffer();
			for (int i = 0; i < files.length; i++)
				absolute.append(i == 0 ? "" : ",").append(configDirectory).append(files[i]);
			// Only the value is replaced; the key and the rest of the profile stay as read.
			profile = profile.substring(0, m.start(1)) + absolute + profile.substring(m.end(1));
		}
		File file = new File(directory, "IntroscopeAgent.profile");
		Writer w = new FileWriter(file);
		// The extra lines come last, so they override the same keys in the shipped profile.
		w.write(profile + "\n" + extraLines + "\n");
		w.close();
		return file;
	}

	/** Starts the application under the agent with the given profile and waits for it (at most the seconds). */
	public static String run(File directory, File profile, long seconds, String... arguments) throws Exception {
		// Five fixed JVM arguments come first, then the application's own arguments.
		String[] command = new String[5 + arguments.length];
		command[0] = "-javaagent:" + AgentJvm.kAgentJar;
		command[1] = "-Dcom.dorratra.introscope.agentProfile=" + profile;
		command[2] = "-cp";
		command[3] = AgentJvm.kTestClasses.getPath();
		command[4] = RecordingApplication.class.getName();
		System.arraycopy(arguments, 0, command, 5, arguments.length);
		AgentJvm jvm = new AgentJvm(directory, command);
		int exit = jvm.waitFor(seconds);
		String output = jvm.output();
		// A nonzero exit or a missing DONE fails with the whole output.
		if (exit != 0 || !output.contains("DONE"))
			throw new AssertionError("exit " + exit + "\n" + output);
		return output;
	}
}
