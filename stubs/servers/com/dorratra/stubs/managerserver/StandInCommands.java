package com.dorratra.stubs.managerserver;

import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTriggerService;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IAgentDynamicDirectivesService;
import com.dorratra.introscope.spec.agent.beans.remoteconfiguration.IAgentRemoteConfigurationService;
import com.dorratra.introscope.spec.agent.beans.resource.IAgentResourceService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ADynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicDirectivesNotification;
import com.dorratra.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in manager server: the server-side commands. Reads one command a line and sends it through
 * the project's messaging classes to each connected agent (its control channel, or the services its
 * beans registered under "host|process|agent"); prints what comes back. "help" lists the commands.
 */
public class StandInCommands implements Runnable {
	static final String[] kHelp = {
		"agents                              the connected agents",
		"trace <threshold ms> <seconds>      transaction-trace session: traces at least that long are sent, for that long",
		"rename <agent name>                 gives the agent a new name",
		"shutoff <metric> | turnon <metric>  stops / restarts reporting a metric the agent reported (full name)",
		"reporting on|off                    turns the agent's reporting on or off",
		"config <file> [<directory>]         sends a configuration file (to the profile's directory or a subdirectory)",
		"resource <path>                     asks for a file of the agent",
		"triggers <metric> <threshold ms>    sets an auto-tracing trigger; \"triggers clear\" clears them",
		"directives <file.pbd>               sends a directive file: the agent redefines the loaded classes it changes",
		"directive <directive line>          the same for one line (sent as stand-in-<n>.pbd)",
	};

	private final StandInManagerServer fServer;
	private final BufferedReader fIn;
	private final Timer fTimer = new Timer("StandInCommands sessions", true);
	private int fDirectiveCount;

	public StandInCommands(StandInManagerServer server, Reader in) {
		fServer = server;
		fIn = new BufferedReader(in);
	}

	/** Starts reading the commands in a daemon thread. */
	public Thread start() {
		Thread thread = new Thread(this, "StandInCommands");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public void run() {
		try {
			for (String line; (line = fIn.readLine()) != null;) {
				execute(line);
			}
		} catch (IOException e) {
			fServer.print("COMMANDS ended: " + e);
		}
	}

	/** Runs one command line against each connected agent. */
	public void execute(String line) {
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) return;
		int space = line.indexOf(' ');
		String command = space < 0 ? line : line.substring(0, space);
		String argument = space < 0 ? "" : line.substring(space + 1).trim();
		if (command.equals("help")) {
			for (int i = 0; i < kHelp.length; i++) fServer.print("  " + kHelp[i]);
			return;
		}
		if (!isKnown(command)) {
			fServer.print("UNKNOWN COMMAND " + line + " (help lists the commands)");
			return;
		}
		StandInAgentBridge[] agents = fServer.getAgents();
		if (agents.length == 0) fServer.print("NO AGENT connected: " + line);
		for (int i = 0; i < agents.length; i++) {
			try {
				execute(agents[i], command, argument);
			} catch (IndexOutOfBoundsException e) {
				usage(command);
			} catch (NumberFormatException e) {
				usage(command);
			} catch (UndeclaredThrowableException e) {
				refused(agents[i], line, e.getCause());
			} catch (Exception e) {
				refused(agents[i], line, e);
			}
		}
	}

	private void usage(String command) {
		for (int i = 0; i < kHelp.length; i++) {
			if (kHelp[i].startsWith(command + " ") || kHelp[i].startsWith("shutoff ") && command.equals("turnon")) fServer.print("USAGE " + kHelp[i]);
		}
	}

	/** The metric as the agent reported it (its type included), found among those that arrived here. */
	private static AgentMetric reportedMetric(String name) throws Exception {
		try {
			return AgentMetric.lookupUniqueNameAgentMetric(name);
		} catch (Exception e) {
			throw new IllegalArgumentException("no metric \"" + name + "\" has arrived from an agent");
		}
	}

	private static boolean isKnown(String command) {
		for (int i = 0; i < kHelp.length; i++) {
			if (kHelp[i].startsWith(command + " ")) return true;
		}
		return command.equals("turnon");
	}

	private void refused(StandInAgentBridge agent, String line, Throwable cause) {
		fServer.print("REFUSED " + agent.getAgentName() + " " + line + ": " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
	}

	private void execute(final StandInAgentBridge agent, String command, String argument) throws Exception {
		final IAsyncAgentControlChannel control = agent.getControlChannel();
		String[] words = argument.length() == 0 ? new String[0] : argument.split("\\s+");
		if (command.equals("agents")) {
			fServer.print("AGENT " + agent.getAgentName() + " control channel " + agent.getControlChannelAddress());
		} else if (command.equals("trace")) {
			long threshold = Long.parseLong(words[0]);
			long seconds = Long.parseLong(words[1]);
			final ThresholdTransactionTraceFilter filter = new ThresholdTransactionTraceFilter(threshold);
			control.updateTTFilter(filter, true);
			fServer.print("TRACE SESSION " + agent.getAgentName() + " open at " + fServer.formatTime(System.currentTimeMillis()) + ": traces of at least " + threshold + " ms for " + seconds + " s");
			fTimer.schedule(new TimerTask() {
				public void run() {
					control.updateTTFilter(filter, false);
					fServer.print("TRACE SESSION " + agent.getAgentName() + " closed at " + fServer.formatTime(System.currentTimeMillis()) + " " + filter);
				}
			}, seconds * 1000);
		} else if (command.equals("rename")) {
			String old = agent.getAgentName();
			control.setActualName(argument);
			agent.setActualName(argument);
			fServer.print("RENAMED " + old + " -> " + agent.getAgentName());
		} else if (command.equals("shutoff") || command.equals("turnon")) {
			AgentMetric metric = reportedMetric(argument);
			control.setMetricShutoff(metric, command.equals("shutoff"));
			fServer.print((command.equals("shutoff") ? "SHUTOFF " : "TURNON ") + agent.getAgentName() + " " + metric.getAttributeURL());
		} else if (command.equals("reporting")) {
			boolean on = argument.equals("on");
			if (!on && !argument.equals("off")) {
				usage(command);
				return;
			}
			control.setReportingState(on);
			fServer.print("REPORTING " + agent.getAgentName() + " " + argument);
		} else if (command.equals("config")) {
			File file = new File(words[0]);
			IAgentRemoteConfigurationService service = (IAgentRemoteConfigurationService) service(agent, IAgentRemoteConfigurationService.class);
			service.sendConfigurationFile(file.getName(), words.length > 1 ? words[1] : null, read(file));
			fServer.print("CONFIG " + agent.getAgentName() + " " + file.getName() + " accepted");
		} else if (command.equals("resource")) {
			String text = ((IAgentResourceService) service(agent, IAgentResourceService.class)).getResource(argument);
			String[] lines = text.split("\\r?\\n", -1);
			fServer.print("RESOURCE " + agent.getAgentName() + " " + argument + " (" + text.length() + " characters)");
			for (int i = 0; i < lines.length && !(i == lines.length - 1 && lines[i].length() == 0); i++) fServer.print("  " + lines[i]);
		} else if (command.equals("triggers")) {
			IAutoTracingTriggerService service = (IAutoTracingTriggerService) service(agent, IAutoTracingTriggerService.class);
			if (argument.equals("clear")) {
				fServer.print("TRIGGERS " + agent.getAgentName() + " cleared: " + service.clearAllAutoTracingTriggers());
			} else {
				int space = argument.lastIndexOf(' ');
				long threshold = Long.parseLong(argument.substring(space + 1));
				IAutoTracingTrigger trigger = new AgentMetricThresholdTrigger(reportedMetric(argument.substring(0, space).trim()), threshold);
				fServer.print("TRIGGERS " + agent.getAgentName() + " set " + trigger + ": " + service.setAutoTracingTriggers(new IAutoTracingTrigger[] { trigger }));
			}
		} else if (command.equals("directives")) {
			File file = new File(argument);
			sendDirectives(agent, file.getName(), read(file));
		} else if (command.equals("directive")) {
			sendDirectives(agent, "stand-in-" + (++fDirectiveCount) + ".pbd", (argument + "\n").getBytes("UTF-8"));
		}
	}

	private Object service(StandInAgentBridge agent, Class iface) throws Exception {
		return MessageServiceFactory.getNamedService(fServer.getPostOffice(), iface, agent.getAgentName());
	}

	private void sendDirectives(final StandInAgentBridge agent, final String fileName, byte[] directives) throws Exception {
		IAgentDynamicDirectivesService service = (IAgentDynamicDirectivesService) service(agent, IAgentDynamicDirectivesService.class);
		final DynamicDirectivesNotification[] notification = new DynamicDirectivesNotification[1];
		notification[0] = new DynamicDirectivesNotification(fServer.getPostOffice(), new ADynamicDirectivesNotification() {
			public void executeOnResult(DynamicDirectivesResult result) {
				fServer.print("DIRECTIVES " + agent.getAgentName() + " " + fileName + (result.isError() ? " failed: " : " applied: ") + result.getErrorStatus());
				notification[0].close();
			}
		});
		try {
			service.addDynamicDirectives(fileName, directives, notification[0]);
		} catch (Exception e) {
			notification[0].close();
			throw e;
		}
		fServer.print("DIRECTIVES " + agent.getAgentName() + " " + fileName + " accepted, redefining");
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			for (int n = 0, r; n < bytes.length; n += r) {
				if ((r = in.read(bytes, n, bytes.length - n)) < 0) throw new IOException("Short read of " + file);
			}
			return bytes;
		} finally {
			in.close();
		}
	}
}
