package com.dorratra.introscope.agent.connection;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

/**
 * Command that reports a clamp change through the agent bridge service.
 */
public class AgentMetricClampCommand implements IAgentBridgeCommand
{
  //~ CONSTRUCTORS ===============================================================================================================

  /**
   * Simple constructor.
   */
  public AgentMetricClampCommand(AgentMonitorEventContext context)
  {
    fContext = context;
  }

  // ACTION METHODS
  public void onAgentCommandCompletion(int status)
  {
  }

  /**
   * Forwards the stored context to the bridge service; a ConnectionException goes back to the
   * caller.
   */
  public void handleAgentCommand(IAgentBridgeService service)
    throws ConnectionException
  {
    service.handleClampChanged(fContext);
  }

  //~ MEMBER VARIABLES ===========================================================================================================

  /**
   * the monitor event context
   */
  private AgentMonitorEventContext fContext = null;
}
