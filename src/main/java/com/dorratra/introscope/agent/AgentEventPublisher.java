/*
 * Publishes metric clamp and unclamp events by logging a message to the agent's feedback channel
 * and, when a server is connected, queueing a command that carries the event. One eagerly created
 * instance is shared by all callers. getInstance rebinds it to the given agent and records that
 * agent's name as the event source, so the most recent caller's agent is the one used. Any
 * exception raised while publishing is swallowed.
 */
package com.dorratra.introscope.agent;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.agent.connection.AgentMetricClampCommand;
import com.dorratra.introscope.agent.connection.IAgentBridgeCommand;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;

//@formatter:off
//CHECKSTYLE:OFF

/**
 * This class publishes agent level metric clamp events.
 * It is implemented as a singleton.
 */
public class AgentEventPublisher
{
  private static final String kAgentMetricClampEventType = "introscope.agent.metricClamp";
  /**
   * Static, and rewritten by every getInstance call; the placeholder is only the value before the
   * first call.
   */
  private static String fAgentMetricClampEventSource = "<AgentName>";
  private static final String EVENT_METRIC_CLAMP_MSG = "CLAMP EVENT: Agent was not clamped before; New metric has been created and agent has hit the metric clamp.";
  private static final String EVENT_METRIC_UNCLAMP_MSG = "UNCLAMP EVENT: Agent was clamped before; Metric ageing occured or metric clamp size is increased, now agent is not clamped anymore.";
  public static final byte EVENT_METRIC_CLAMPED = 1;
  public static final byte EVENT_METRIC_UNCLAMPED = 2;
  
  private static AgentEventPublisher instance = new AgentEventPublisher();
  /**
   * Volatile so that a publishing thread sees the agent set by another thread's getInstance call.
   */
  private volatile IAgent fAgent;
  final Object lock = new Object();

  private AgentEventPublisher()
  {
    
  }
  
  public static AgentEventPublisher getInstance(IAgent owningAgent)
  {
    instance.fAgent = owningAgent;
    fAgentMetricClampEventSource = owningAgent.IAgent_getName();
    return instance;
  }
  
  /**
   * For example, publishClampEvent(5000, 5001, true) builds an event with threshold 5000, value
   * 5001 and the clamp message, and logs that message at info level. It queues the event only if a
   * server is connected. With isClamped false, the unclamp message is used instead.
   */
  public void publishClampEvent(int metricClampHighthreshold, int currValue, boolean isClamped)
  {
    AgentMonitorEventContext eventContext = null;
    // If getInstance was never called, fAgent is null and the resulting NullPointerException is
    // caught below, so nothing is logged or sent.
    try
    {
    AgentMonitorEventContext.Builder eventContextBuilder = new AgentMonitorEventContext.Builder(fAgentMetricClampEventSource,
                                                                                               kAgentMetricClampEventType,
                                                                                               new Integer(metricClampHighthreshold),
                                                                                               new Integer(currValue));
      if (isClamped) {
        eventContext = eventContextBuilder.context(EVENT_METRIC_CLAMP_MSG).build();
        fAgent.IAgent_getModuleFeedback().info(EVENT_METRIC_CLAMP_MSG);
      } else {
        eventContext = eventContextBuilder.context(EVENT_METRIC_UNCLAMP_MSG).build();
        fAgent.IAgent_getModuleFeedback().info(EVENT_METRIC_UNCLAMP_MSG);
      }
      if (eventContext != null) {
        // queue the event for the connected server
        IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection();
        // With no connected server the event is dropped after logging; it is not kept for a later
        // connection.
        if (manager == null || manager.getConnectedServer() == null ||
            !manager.getConnectedServer().isConnected())
            return;
        IAgentBridgeCommand command = new AgentMetricClampCommand(eventContext);
        synchronized (lock) 
        {
          manager.addToCommandQueue(command);
        }
      } else {
        fAgent.IAgent_getModuleFeedback().warn("Could not build event context to generate the metric clamp/unclamp events.");
      }
    }
    catch (Exception e)
    {
      // ignored
    }
    
  }
}
//@formatter:on
//CHECKSTYLE:ON
