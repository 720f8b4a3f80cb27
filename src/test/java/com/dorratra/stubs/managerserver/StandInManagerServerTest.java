/*
 * Drives StandInManagerServer through one agent session over a loopback socket, with all server
 * output captured in memory so printed lines can be searched. The test listens on a free port and
 * connects an IsengardClient. It asks the load balancer whether the agent may stay, builds an
 * agent bridge from a control channel and a sync mailbox, and registers the agent. It then sends
 * one timeslice and checks the printed TIMESLICE line. Finally it pushes a command back through
 * the server's stored control channel, closes the client and waits for the server to drop the
 * agent. The bridge only exists after createNewAgentBridgeService, so the calls on it must follow
 * that step.
 */
package com.dorratra.stubs.managerserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.connection.ISyncAgentControlChannel;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.CompressingAgentMetricDataSet2;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.isengard.api.IsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The stand-in server, reached over loopback the way the agent's connection manager reaches it. */
public class StandInManagerServerTest {
	/**
	 * Used both as the metric's type code in AgentMetric and as the first argument of
	 * IntegerTimeslicedValue, so the two describe the same kind of value.
	 */
	private static final int kIntegerDuration = 0x401;

	/** The agent's end of the asynchronous control channel. */
	static class ControlChannel extends AAsyncMessagePipeEndpoint implements IAsyncAgentControlChannel {
		/**
		 * Counted down by startSendingData, so the test can wait for a command that the server
		 * sends back through this channel; a count of 1 means one call is enough.
		 */
		final CountDownLatch fStarted = new CountDownLatch(1);

		/**
		 * Binds this endpoint to the post office under the IAsyncAgentControlChannel interface;
		 * its pipe address is what the bridge is later created with.
		 */
		ControlChannel(PostOffice po) throws InvalidIsengardInterface {
			super(po, IAsyncAgentControlChannel.class);
		}

		public void startSendingData() {
			fStarted.countDown();
		}

		/**
		 * The remaining callbacks do nothing, because the test only checks that startSendingData
		 * arrives.
		 */
		public void handleAckRefreshConnection() {
		}

		public void setActualName(String name) {
		}

		public void setReportingState(boolean isEnabled) {
		}

		public void setMetricShutoff(AgentMetric metric, boolean isOff) {
		}

		public void updateTTFilter(ITransactionTraceFilter filter, boolean add) {
		}
	}

	@Test
	public void handshakeThenTimesliceIsPrintedWithMetricNameAndValue() throws Exception {
		// Receives everything the server prints; the PrintStream below flushes automatically, so
		// the text is complete when the test reads it.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Properties settings = new Properties();
		// The same key and value are read back through IPropertyService after registration, which
		// shows the server serves the settings it was built with.
		settings.setProperty("introscope.agent.transactiontracer.sampling.interval.seconds", "30");
		StandInManagerServer server = new StandInManagerServer(new PrintStream(printed, true), settings);
		SystemOutFeedbackChannel feedback = new SystemOutFeedbackChannel("test");
		IsengardClient client = null;
		try {
			// Port 0 lets the system choose a free port; listen returns the port the client then
			// connects to.
			int port = server.listen(InetAddress.getLoopbackAddress(), 0);
			client = new IsengardClient(feedback, "Agent", "WilyAgent1234", TransportConfiguration.getDefaultClientConfiguration(),
					new ServerInstanceLocator("127.0.0.1", port, new DefaultSocketFactory(feedback)), null, getClass().getClassLoader(), null);
			client.setCacheRegistry(false);
			client.connect();
			PostOffice po = client.getMainPO();

			ILoadBalancer loadBalancer = (ILoadBalancer) MessageServiceFactory.getServiceSafe(po, ILoadBalancer.class);
			// Describes the same host, address, process and agent that are registered with the
			// bridge below; the server must allow sending and ask the agent to stay connected.
			AdvancedReconnectInfo reconnect = loadBalancer.getCollectorReconnectList("host", "10.0.0.1", "process", "agent", 0, "tcp", false);
			assertTrue(reconnect.getAllowSend() && reconnect.getStayConnected());

			ControlChannel control = new ControlChannel(po);
			// Answers with the pipe-joined agent name that the test later expects in printed lines
			// and as the load balancer listener key.
			Mailbox sync = new Mailbox(po, new ISyncAgentControlChannel() {
				public String getAgentName() {
					return "host|process|agent";
				}
			}, ISyncAgentControlChannel.class);
			IAgentManager manager = (IAgentManager) MessageServiceFactory.getService(po, IAgentManager.class);
			// The bridge is built from the control channel's pipe address and the sync mailbox's
			// service info; the returned info is then used to look up the bridge service itself.
			MessageServiceInfo bridgeInfo = manager.createNewAgentBridgeService(control.getPipeAddress(),
					new MessageServiceInfo(sync.getAddress(), ISyncAgentControlChannel.class.getName()));
			IAgentBridgeService bridge = (IAgentBridgeService) MessageServiceFactory.getService(po, IAgentBridgeService.class, bridgeInfo);
			MessageServiceFactory.getService(po, IAppMapAgentService.class);
			// Registration is expected to return the agent name that was passed in.
			assertEquals("agent", bridge.handleRegisterAgent("host", "10.0.0.1", "process", "agent", false, true, "tcp", new int[] { 1 }));
			IPropertyService properties = (IPropertyService) MessageServiceFactory.getService(po, IPropertyService.class);
			assertEquals("30", properties.getProperty("introscope.agent.transactiontracer.sampling.interval.seconds"));
			bridge.handleClientReadyToSendData();
			// A listener that does nothing is registered under the full agent name, so
			// getLoadBalancerListener can find it later.
			loadBalancer.registerLoadBalancerNotification(new LoadBalancerNotificationCallback(po, new ILoadBalancerNotificationListener() {
				public void noticeLoadBalancerUpdated(AdvancedReconnectInfo info) {
				}
			}), "host|process|agent");

			long start = 1000000L;
			// The slice runs from start to start + 7500 ms, which matches the 7500 ms frequency.
			// The trailing values 5, 12, 3, 30 are expected back as count 5, value 12, min 3, max
			// 30 in the assertion below.
			AgentMetricData data = new AgentMetricData(new AgentMetric("Frontends|Apps|Demo:Average Response Time (ms)", kIntegerDuration),
					Frequency.getFrequencyInMillis(7500), new IntegerTimeslicedValue(kIntegerDuration, start, start + 7500, null, 5, 12, 3, 30));
			bridge.recordTimesliceBindingList(new CompressingAgentMetricDataSet2(new AgentMetricData[] { data }));

			// If no line matches, lineStartingWith returns the whole output as text, so the
			// assertions below fail and show it.
			String line = lineStartingWith(printed.toString(), "TIMESLICE ");
			assertTrue(line, line.startsWith("TIMESLICE host|process|agent "));
			assertTrue(line, line.contains(" Frontends|Apps|Demo:Average Response Time (ms) = 12 [min 3, max 30, count 5]"));

			// the server keeps the agent's control channel and listener for its commands
			assertEquals(1, server.getAgents().length);
			assertTrue(server.getLoadBalancerListener("host|process|agent") != null);
			// Calls through the server's stored control channel and expects the call to reach this
			// test's ControlChannel within two seconds.
			server.getAgents()[0].getControlChannel().startSendingData();
			assertTrue(control.fStarted.await(2, TimeUnit.SECONDS));

			// the agent goes away: its bridge is dropped
			client.close();
			// The server may drop the agent after close returns, so the test polls every 20 ms for
			// up to two seconds before asserting.
			long end = System.currentTimeMillis() + 2000;
			while (server.getAgents().length > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(0, server.getAgents().length);
			assertTrue(printed.toString(), printed.toString().contains("DISCONNECTED host|process|agent"));
		} finally {
			// Closes the connection and the listening server even when an assertion has failed.
			if (client != null) client.close();
			server.close();
		}
	}

	/**
	 * Splits on both \n and \r\n and returns the first line that starts with prefix. When none
	 * does, it returns a message that does not start with prefix, so the caller's startsWith check
	 * fails and prints the full text.
	 */
	private static String lineStartingWith(String text, String prefix) {
		String[] lines = text.split("\\r?\\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith(prefix)) return lines[i];
		}
		return "no line " + prefix + "in:\n" + text;
	}
}
