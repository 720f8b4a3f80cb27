/*
 * Declares the calls an agent makes over a message-service connection: three registration
 * overloads that each return a String, three overloads that deliver timeslice metric data in
 * different forms, and calls for vanished metrics, transactions, disconnection, renaming, status
 * and shutoff changes, edge and vertex graph updates, and the reporting granularity. Every method
 * declares ConnectionException, so a caller must handle a failed connection on any call.
 */
package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.FastSerializedAgentMetricDataSet;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

import java.util.List;

/**
 * Message service through which an agent talks directly to the
 * EnterpriseManager.
 * 
 */
public interface IAgentBridgeService extends IMessageService {

  /**
   * Shortest registration form; the overload below differs only by adding an int array of desired
   * blame tech types.
   */
  public String handleRegisterAgent(String processName, String oldProcessName, 
      String hostName, String tcpAddress, boolean blameTechTypesEnabled)
      throws ConnectionException;
  
  public String handleRegisterAgent(String processName, String oldProcessName,
      String hostName, String tcpAddress, boolean blameTechTypesEnabled,
      int[] desiredBlameTechTypes)
      throws ConnectionException;

  /**
   * The overload the agent calls on connect (IsengardServerConnectionManager); returns the agent
   * name the server grants.
   */
  public String handleRegisterAgent(String hostName, String ipAddress, 
      String processName, String agentName, 
      boolean clonedAgent,
      boolean okToDisconnect,
      String socketType, int[] supportedTTFilterTypes)
      throws ConnectionException;


  /**
   * These three overloads carry timeslice data in different encodings: a raw AgentMetricData
   * array, an ICompressedTimesliceData, or a FastSerializedAgentMetricDataSet.
   */
  public void recordTimesliceBindingList(AgentMetricData[] metricDataArray)
      throws ConnectionException;

  public void recordTimesliceBindingList(ICompressedTimesliceData compressedTimeSliceData)
      throws ConnectionException;

  public void recordTimesliceBindingList(FastSerializedAgentMetricDataSet metricSet)
      throws ConnectionException;

  public void handleMetricsWentAway(AgentMetric[] metricArray) throws ConnectionException;

  public void handleTransactions(TransactionComponentData[] inComponentDataArray)
      throws ConnectionException;

  public void handleClientDisconnect()
      throws ConnectionException;

  public void handleClientReadyToSendData()
  throws ConnectionException ;

  public void handleClampChanged(AgentMonitorEventContext context) throws ConnectionException;

  /**
   * Takes both the old and new process names plus the host, and returns a String like the
   * registration overloads.
   */
  public String handleClientNameChanged(
          String oldProcessName,
          String newProcessName,
          String hostName,
          boolean isIntrospectionEnabled)
          throws ConnectionException;

  public void handleRefreshConnectionRequest()
          throws ConnectionException;

    public void setMetricShutoffState(AgentMetric metric, boolean shutoff)
          throws ConnectionException;
  
  /**
   * Handles a change of the agent's dynamic status.
   */
  public void handleClientDynamicStatusChanged(
          int agentDynamicStatus
          ) throws ConnectionException;

  /**
   * The edge and vertex lists are raw List types, so the compiler does not check their element
   * types; both calls report their outcome as a boolean.
   */
  public boolean handleUpdateEdgeData(List edgeList)
      throws ConnectionException;

  public boolean handleUpdateVertexData(List vertexList)
      throws ConnectionException;

  public long getGranularityForAgent() throws ConnectionException;
}
