package com.dorratra.stubs.managerserver;

import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IsengardServer;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.IPostOfficeNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeSpecifier;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the manager server, for trying the agent here (not part of Agent.jar): listens on a
 * loopback port, offers through the project's messaging classes the services the agent calls on
 * connect (load balancer, agent manager, agent bridges, properties, app map) and prints one line for
 * each thing an agent sends. Its answers to the agent come from the agent's own requests or from
 * the settings given to it (in main: the system properties of this program).
 * Start: java ... com.dorratra.stubs.managerserver.StandInManagerServer [port, default 5001]; it
 * then takes commands for the connected agents on its standard input (StandInCommands).
 */
public class StandInManagerServer implements ILoadBalancer, IAgentManager, IPropertyService, IAppMapAgentService, IPostOfficeNotification {
	public static final int kDefaultPort = 5001;
	/** Setting: the app-map granularity in ms the server gives the agent (getGranularityForAgent). */
	public static final String kGranularityKey = "standin.granularityForAgent";
	public static final long kDefaultGranularity = 60000;

	private final PrintStream fOut;
	private final Properties fSettings;
	private final IsengardServer fServer;
	/** The bridges of the connected agents, in the order they were created. */
	private final List fBridges = new ArrayList();
	/** "host|process|agent" -> CallbackConnector to the agent's ILoadBalancerNotificationListener. */
	private final Map fLoadBalancerListeners = new HashMap();
	private final SimpleDateFormat fTimeFormat = new SimpleDateFormat("HH:mm:ss");

	public StandInManagerServer(PrintStream out, Properties settings) throws IsengardException {
		fOut = out;
		fSettings = settings;
		fServer = new IsengardServer(new SystemOutFeedbackChannel("StandInManagerServer"), "ManagerServer",
				TransportConfiguration.getDefaultServerConfigurationNoHttpTunneling(), null);
		fServer.registerService(ILoadBalancer.class, this);
		fServer.registerService(IAgentManager.class, this);
		fServer.registerService(IPropertyService.class, this);
		fServer.registerService(IAppMapAgentService.class, this);
		fServer.getMainPO().addPostOfficeNotification(this);
	}

	/** Listens on the port of the address (0 picks a free port); returns the port. */
	public int listen(InetAddress address, int port) throws IOException {
		ServerSocket socket = fServer.listen(address, port);
		print("LISTENING " + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort());
		return socket.getLocalPort();
	}

	public void close() {
		fServer.close();
	}

	PostOffice getPostOffice() {
		return fServer.getMainPO();
	}

	/** The bridges of the agents connected now (each holds its agent's control channel). */
	public StandInAgentBridge[] getAgents() {
		synchronized (fBridges) {
			return (StandInAgentBridge[]) fBridges.toArray(new StandInAgentBridge[fBridges.size()]);
		}
	}

	/** The load-balancer listener the agent of that "host|process|agent" registered, or null. */
	public ILoadBalancerNotificationListener getLoadBalancerListener(String qualifiedAgentName) {
		synchronized (fLoadBalancerListeners) {
			CallbackConnector connector = (CallbackConnector) fLoadBalancerListeners.get(qualifiedAgentName);
			return connector == null ? null : (ILoadBalancerNotificationListener) connector.getInterface();
		}
	}

	void print(String line) {
		synchronized (fOut) {
			fOut.println(line);
			fOut.flush();
		}
	}

	String formatTime(long millis) {
		synchronized (fTimeFormat) {
			return fTimeFormat.format(new Date(millis));
		}
	}

	long getGranularity() {
		String value = fSettings.getProperty(kGranularityKey);
		return value == null ? kDefaultGranularity : Long.parseLong(value.trim());
	}

	private static String caller() {
		return String.valueOf(PostOffice.getRemoteCallerInfo());
	}

	// ILoadBalancer: this server is the only collector, so the agent stays here and may send.

	public ReconnectInfo getCollectorToReconnectTo(String hostName, String processName, String agentName, int metricCount, String socketType) {
		print("LOADBALANCER " + hostName + "|" + processName + "|" + agentName + " metrics=" + metricCount + " socket=" + socketType + " -> stay");
		return null;
	}

	public AdvancedReconnectInfo getCollectorReconnectList(String hostName, String ipAddress, String processName, String agentName, int metricCount,
			String socketType, boolean hasFallbacks) {
		print("LOADBALANCER " + hostName + "|" + processName + "|" + agentName + " ip=" + ipAddress + " metrics=" + metricCount + " socket=" + socketType
				+ " fallbacks=" + hasFallbacks + " -> stay connected, send allowed");
		return new AdvancedReconnectInfo(ReconnectInfo.kEmptyReconnectInfoArray, false, true, true, System.currentTimeMillis());
	}

	public void registerLoadBalancerNotification(LoadBalancerNotificationCallback callback, final String qualifiedAgentName) {
		try {
			CallbackConnector connector = new CallbackConnector(getPostOffice(), callback, ILoadBalancerNotificationListener.class,
					new ICallbackConnectorCloseNotification() {
						public void closing(CallbackConnector closed) {
							synchronized (fLoadBalancerListeners) {
								if (fLoadBalancerListeners.get(qualifiedAgentName) == closed) fLoadBalancerListeners.remove(qualifiedAgentName);
							}
						}
					});
			CallbackConnector old;
			synchronized (fLoadBalancerListeners) {
				old = (CallbackConnector) fLoadBalancerListeners.put(qualifiedAgentName, connector);
			}
			if (old != null) old.close();
			print("LOADBALANCER NOTIFICATION registered by " + qualifiedAgentName);
		} catch (EndpointNotFoundException e) {
			print("LOADBALANCER NOTIFICATION of " + qualifiedAgentName + " not reachable: " + e.getMessage());
		}
	}

	// IAgentManager

	public MessageServiceInfo createNewAgentBridgeService(Object asyncControlChannelAddress, Object syncControlChannelInfo)
			throws ServiceException, ConnectionException {
		if (!(asyncControlChannelAddress instanceof Address)) {
			throw new ServiceException("Not a control channel address: " + asyncControlChannelAddress);
		}
		Address address = (Address) asyncControlChannelAddress;
		IAsyncAgentControlChannel control = (IAsyncAgentControlChannel) MessageServiceFactory.getOneWayService(getPostOffice(), IAsyncAgentControlChannel.class, address);
		StandInAgentBridge bridge = new StandInAgentBridge(this, address, control, (MessageServiceInfo) syncControlChannelInfo);
		synchronized (fBridges) {
			fBridges.add(bridge);
		}
		print("BRIDGE created for " + caller() + " control channel " + address);
		return bridge.getServiceInfo();
	}

	// IPropertyService: answers from the settings; null when unset (the agent keeps its defaults).

	public String getProperty(String name) {
		String value = fSettings.getProperty(name);
		print("PROPERTY " + name + " -> " + value);
		return value;
	}

	// IPostOfficeNotification: an agent's link went away, its bridges go with it.

	public void postOfficeAdded(PostOfficeSpecifier postOffice) {
	}

	public void postOfficeRemoved(PostOfficeSpecifier postOffice) {
		List gone = new ArrayList();
		synchronized (fBridges) {
			for (Iterator it = fBridges.iterator(); it.hasNext(); ) {
				StandInAgentBridge bridge = (StandInAgentBridge) it.next();
				if (bridge.getControlChannelAddress().getPostOffice().equals(postOffice)) {
					it.remove();
					gone.add(bridge);
				}
			}
		}
		for (int i = 0; i < gone.size(); i++) {
			StandInAgentBridge bridge = (StandInAgentBridge) gone.get(i);
			bridge.close();
			print("DISCONNECTED " + bridge.getAgentName());
		}
	}

	void bridgeClosed(StandInAgentBridge bridge) {
		synchronized (fBridges) {
			fBridges.remove(bridge);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : kDefaultPort;
		StandInManagerServer server = new StandInManagerServer(System.out, System.getProperties());
		server.listen(InetAddress.getLoopbackAddress(), port);
		new StandInCommands(server, new InputStreamReader(System.in)).start();
		new CountDownLatch(1).await();
	}
}
