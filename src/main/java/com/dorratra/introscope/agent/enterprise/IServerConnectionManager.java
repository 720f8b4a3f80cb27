package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.recording.IMetricShutoffService;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.INameChangeListener;

/**
 * Extends the metric shutoff service, so every implementation also carries that contract alongside
 * connection handling.
 */
public interface IServerConnectionManager extends IMetricShutoffService
{
	// Addition of the IServersConnectionObserver to this list of ServersConnectionObserver
	public void addConnectionObserver(IServerConnectionObserver observer);
	
	/**
	 * Pairs with disconnect; observers registered beforehand can see the connection changes.
	 */
	public void connect();
	
	// Returns the name of the agent as it is known on the connections it currently holds.
	public String getActualAgentName();
	
	/**
	 * Report a set of transaction traces to connected Servers.
	 *
	 * @param txData array of definitions of transactions and trace data corresponding to transactions
	 */
	public void reportTransactions(TransactionComponentData[] txData);
	
	// Report a set of metrics and metric data to connected Servers; the type is 0 (first), 1 (second) or 2 (any later timeslice)
	public void reportTimeslice(AgentMetric[] addDefs, AgentMetricData[] updateData, AgentMetric[] dropDefs, int timesliceType);
	
	// Report that the client connection has changed name.
	public void reportClientNameChange(String name);
	
	/**
	 Sets or unsets a listener of our negotiated name changing.
	 */
	public void addNegotiatedNameChangeListener(INameChangeListener listener);
	
	/**
	 * Removes a listener added through addNegotiatedNameChangeListener.
	 */
	public void removeNegotiatedNameChangeListener(INameChangeListener listener);
	
	/**
	 * The bridge is keyed by the logical agent name; removeNamedAgentBridge takes only that name,
	 * so it must be unique per bridge.
	 */
	public void addNamedAgentBridge(String logicalAgentName, String server, String port, 
			String connectingAgentName, String connectingAgentConfigInfo);

	public void removeNamedAgentBridge(String logicalAgentName);
	
	public void disconnect();

}
