package com.dorratra.stubs.managerserver;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.FastSerializedAgentMetricDataSet;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.timeslice.ANumericalTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Address;
import com.dorratra.isengard.postoffice.Mailbox;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in manager server: the bridge service of one connected agent (see StandInManagerServer).
 * Prints what the agent sends and keeps the agent's asynchronous control channel, through which
 * the server can command the agent.
 */
public class StandInAgentBridge implements IAgentBridgeService {
	private final StandInManagerServer fServer;
	private final Address fControlChannelAddress;
	private final IAsyncAgentControlChannel fControlChannel;
	private final MessageServiceInfo fSyncControlChannelInfo;
	private final Mailbox fMailbox;
	/** "host|process|agent" once registered. */
	private volatile String fAgentName = "(unregistered)";
	private volatile String fHostName;
	private volatile String fProcessName;

	StandInAgentBridge(StandInManagerServer server, Address controlChannelAddress, IAsyncAgentControlChannel controlChannel, MessageServiceInfo syncControlChannelInfo) {
		fServer = server;
		fControlChannelAddress = controlChannelAddress;
		fControlChannel = controlChannel;
		fSyncControlChannelInfo = syncControlChannelInfo;
		fMailbox = new Mailbox(server.getPostOffice(), this, IAgentBridgeService.class);
	}

	MessageServiceInfo getServiceInfo() {
		return new MessageServiceInfo(fMailbox.getAddress(), IAgentBridgeService.class.getName());
	}

	public String getAgentName() {
		return fAgentName;
	}

	public Address getControlChannelAddress() {
		return fControlChannelAddress;
	}

	/** One-way proxy of the agent's control channel (commands from the server). */
	public IAsyncAgentControlChannel getControlChannel() {
		return fControlChannel;
	}

	/** The server renamed the agent (through its control channel): later lines carry the new name. */
	public void setActualName(String agentName) {
		fAgentName = fHostName + "|" + fProcessName + "|" + agentName;
	}

	public MessageServiceInfo getSyncControlChannelInfo() {
		return fSyncControlChannelInfo;
	}

	void close() {
		fMailbox.close();
	}

	private void print(String kind, String text) {
		fServer.print(kind + " " + fAgentName + (text.length() == 0 ? "" : " " + text));
	}

	// registration. The agent passes (host, ip, process, requested agent name, ...) in that order.

	public String handleRegisterAgent(String hostName, String ipAddress, String processName, String agentName, boolean clonedAgent) {
		return handleRegisterAgent(hostName, ipAddress, processName, agentName, clonedAgent, true, null, null);
	}

	public String handleRegisterAgent(String hostName, String ipAddress, String processName, String agentName, boolean clonedAgent, int[] ttFilterTypes) {
		return handleRegisterAgent(hostName, ipAddress, processName, agentName, clonedAgent, true, null, ttFilterTypes);
	}

	public String handleRegisterAgent(String hostName, String ipAddress, String processName, String agentName, boolean clonedAgent,
			boolean okToDisconnect, String socketType, int[] ttFilterTypes) {
		fHostName = hostName;
		fProcessName = processName;
		fAgentName = hostName + "|" + processName + "|" + agentName;
		print("REGISTER", "ip=" + ipAddress + " cloned=" + clonedAgent + " okToDisconnect=" + okToDisconnect + " socket=" + socketType
				+ " ttFilterTypes=" + (ttFilterTypes == null ? "none" : Arrays.toString(ttFilterTypes)));
		return agentName;
	}

	public void handleClientReadyToSendData() {
		print("READY", "");
	}

	// metric data

	public void recordTimesliceBindingList(AgentMetricData[] metricDataArray) {
		printTimeslice(metricDataArray);
	}

	public void recordTimesliceBindingList(ICompressedTimesliceData compressedTimeSliceData) {
		printTimeslice(compressedTimeSliceData.toArray());
	}

	public void recordTimesliceBindingList(FastSerializedAgentMetricDataSet metricSet) {
		printTimeslice(metricSet.toArray());
	}

	/** One line per metric: agent, interval, name, value. */
	private void printTimeslice(AgentMetricData[] data) {
		for (int i = 0; i < data.length; i++) {
			IMetricDataValue value = data[i].getDataValue();
			StringBuffer line = new StringBuffer();
			line.append(fServer.formatTime(value.getStartTimestampInMillis())).append('-').append(fServer.formatTime(value.getStopTimestampInMillis()));
			line.append(" (").append(data[i].getFrequency().getFrequencyInMillis()).append(" ms) ");
			line.append(data[i].getAgentMetric().getAttributeURL()).append(" = ");
			if (value.dataIsAbsent()) {
				line.append("(no data)");
			} else if (value instanceof ANumericalTimeslicedValue) {
				ANumericalTimeslicedValue number = (ANumericalTimeslicedValue) value;
				line.append(number.getValueAsString()).append(" [min ").append(number.getMinimumAsLong()).append(", max ").append(number.getMaximumAsLong());
				line.append(", count ").append(number.getDataPointCount()).append(']');
			} else if (value instanceof ATimeslicedValue) {
				line.append(((ATimeslicedValue) value).getValueAsString()).append(" [count ").append(value.getDataPointCount()).append(']');
			} else {
				line.append(value);
			}
			print("TIMESLICE", line.toString());
		}
	}

	public void handleMetricsWentAway(AgentMetric[] metricArray) {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < metricArray.length; i++) {
			names.append(i == 0 ? "" : ", ").append(metricArray[i].getAttributeURL());
		}
		print("METRICS GONE", names.toString());
	}

	public void setMetricShutoffState(AgentMetric metric, boolean shutoff) {
		print("METRIC SHUTOFF", metric.getAttributeURL() + " shutoff=" + shutoff);
	}

	// transaction traces: a line per trace, then an indented line per called component

	public void handleTransactions(TransactionComponentData[] inComponentDataArray) {
		for (int i = 0; i < inComponentDataArray.length; i++) {
			TransactionComponentData root = inComponentDataArray[i];
			print("TRANSACTION", describe(root));
			printCalls(root, 1);
		}
	}

	private void printCalls(TransactionComponentData component, int depth) {
		TransactionComponentData[] calls = component.getSubNodes();
		for (int i = 0; calls != null && i < calls.length; i++) {
			StringBuffer indent = new StringBuffer();
			for (int d = 0; d < depth; d++) indent.append("  ");
			fServer.print(indent + describe(calls[i]));
			printCalls(calls[i], depth + 1);
		}
	}

	private String describe(TransactionComponentData component) {
		Map parameters = component.getParameters();
		return component.getResource() + " start=" + fServer.formatTime(component.getStartTime()) + " duration=" + component.getDuration() + " ms"
				+ (parameters == null || parameters.isEmpty() ? "" : " " + parameters);
	}

	// events and state changes

	public void handleClampChanged(AgentMonitorEventContext context) {
		print("CLAMP", String.valueOf(context));
	}

	public String handleClientNameChanged(String oldProcessName, String newProcessName, String hostName, boolean isIntrospectionEnabled) {
		String old = fAgentName;
		fAgentName = (hostName != null ? hostName : fHostName) + "|" + fProcessName + "|" + newProcessName;
		fServer.print("RENAME " + old + " -> " + fAgentName + " (was " + oldProcessName + ")");
		return newProcessName;
	}

	public void handleClientDynamicStatusChanged(int agentDynamicStatus) {
		print("DYNAMIC INSTRUMENTATION STATUS", String.valueOf(agentDynamicStatus));
	}

	public void handleRefreshConnectionRequest() {
		print("REFRESH CONNECTION", "");
	}

	public boolean handleUpdateEdgeData(List edgeList) {
		print("APPMAP EDGES", String.valueOf(edgeList));
		return true;
	}

	public boolean handleUpdateVertexData(List vertexList) {
		print("APPMAP VERTICES", String.valueOf(vertexList));
		return true;
	}

	public long getGranularityForAgent() {
		long granularity = fServer.getGranularity();
		print("GRANULARITY", "-> " + granularity + " ms");
		return granularity;
	}

	public void handleClientDisconnect() {
		print("DISCONNECT", "");
		fServer.bridgeClosed(this);
		close();
	}
}
