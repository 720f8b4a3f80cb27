/*
 * Reads a boolean activation flag from the agent's indexed properties when the service starts and,
 * if it is set, hands the agent to DebugModeActivator. An info message is logged before and after
 * the attempt. Any exception is passed to the agent's error reporting instead of propagating, so
 * startup carries on.
 */
package com.dorratra.introscope.agent.debug;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;

/**
 * A service that activates debug mode when it is configured,
 * reporting any problems that might happen along the way.
 */
public final class DebugService extends ASimpleService {

  public DebugService() {
	  super("Debug");
  }
  
  protected void doStartService(IAgent agent, Map properties) {
    IndexedProperties props = agent.IAgent_getIndexedProperties();
    Assertion.wilyAssert(props != null);
    boolean debugModeOn = props.getBooleanProperty("introscope.agent.debug.activate");
    if (debugModeOn) {
      try {
        agent.IAgent_getModuleFeedback().info("Activating debug mode");
        DebugModeActivator.activateDebugMode(agent);
        // Logged only when activateDebugMode returns without throwing.
        agent.IAgent_getModuleFeedback().info("Debug mode activated");
      } catch (Exception e) {
        // The properties map passed to doStartService is never consulted; only the agent's indexed
        // properties decide activation.
        agent.IAgent_safeReportError("Failed to activate debug mode", e);
      }
    }
  }
  
}
