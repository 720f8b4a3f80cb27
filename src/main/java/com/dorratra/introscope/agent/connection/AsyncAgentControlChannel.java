/*
 * Receives control messages from the server over a message pipe and forwards each to the
 * connection manager: the actual agent name, the reporting state, metric shutoffs and transaction
 * trace filter changes. It also controls the manager's start-sending flag. Both construction and
 * close clear that flag, and only startSendingData sets it, so data may be sent only after the
 * server's start signal and before the channel closes.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.beans.agent.IAsyncAgentControlChannel;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.messageprimitives.pipe.AAsyncMessagePipeEndpoint;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * 
 * Implementation of <code>IAsyncAgentControlChannel</code> that passes 
 * control messages on to the <code>IsengardServerConnectionManager</code>.
 * 
 */
class AsyncAgentControlChannel extends AAsyncMessagePipeEndpoint implements IAsyncAgentControlChannel
{
  private final IsengardServerConnectionManager fConnectionManager;

  public AsyncAgentControlChannel(IsengardServerConnectionManager connectionManager, PostOffice po)
    throws InvalidIsengardInterface
  {
    super(po, IAsyncAgentControlChannel.class);
    fConnectionManager = connectionManager;

    // Cleared here so that nothing is sent until the server calls startSendingData.
    fConnectionManager.setStartSendingData(false);
  }

  public void startSendingData()
  {
    fConnectionManager.setStartSendingData(true);
  }

  public void handleAckRefreshConnection()
  {
  }

  public void setActualName(String name)
  {
    fConnectionManager.handleReceiveActualAgentName(name);
  }

  public void setReportingState(boolean isEnabled)
  {
    fConnectionManager.tellObserversAboutEnablingChange(isEnabled);
  }

  public void setMetricShutoff(AgentMetric metric, boolean isOff)
  {
    fConnectionManager.tellObserversAboutMetricShutoff(metric, isOff);
  }

  public void updateTTFilter(ITransactionTraceFilter filter, boolean add)
  {
    fConnectionManager.tellObserversToUpdateTTFilter(filter, add);
  }

  public void close()
  {
    // The flag is cleared before the base endpoint closes.
    fConnectionManager.setStartSendingData(false);
    super.close();
  }
}
