/*
 * Blame-stack feature that keeps a default backend name, host and port and passes the backend to
 * the stack for the component of the most recently pushed frame. Each push resets the touched flag
 * and records the pushed entry's component. setDefaultBackend then stores the values, marks the
 * flag and calls fStack.setDefaultBackendComponent. Pops, the boundary setters and reset have no
 * effect, and tearDown clears only the backend name and the flag.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.wilyassert.Assertion;

public class DefaultBackendFeature implements IBlameStackFeature, IDefaultBackendFeature {

  private String defaultBackend;
  /**
   * True only between a setDefaultBackend call and the next push or tearDown.
   */
  private boolean backendWasTouchedInMostRecentBlameFrame;
  
  private String fHostName;
  private int fPort;
  
  /**
   * Component of the last pushed entry; null until the first push.
   */
  private String component;

  private final BlameStackFeatureBlameStack fStack;
  
  public DefaultBackendFeature(BlameStackFeatureBlameStack stack)
  {
      fStack = stack;
  }

  
  
  public void onBeforePush(BlameStackFeatureStackEntry pushedEntry){
    backendWasTouchedInMostRecentBlameFrame = false;
    component = pushedEntry.getComponent();
  }  
  
  public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
      BlameStackFeatureStackEntry newTopEntry){
  }
  
  
  
  public void tearDown(){
    // Host, port and component are left as they are.
    defaultBackend = null;
    backendWasTouchedInMostRecentBlameFrame = false;
  }
  
  
  public void setDefaultBackend(String defaultBackendMetricName, String hostName, int port){
    Assertion.wilyAssert(false); //Deprecated!
    
    // A null host is stored as localhost; the port is kept as given, zero or negative included.
    fHostName = hostName == null ? "localhost" : hostName;
    fPort = port;
    defaultBackend = defaultBackendMetricName;
    backendWasTouchedInMostRecentBlameFrame = true;
    
    if (backendWasTouchedInMostRecentBlameFrame()) {
      // Uses the component captured at the last push, so the backend is tied to that frame's
      // component; errors go to the agent's feedback channel and are dropped if reporting fails.
      try {
        // only set if it has been touched in the scope of the most recent blame frame 
        fStack.setDefaultBackendComponent(component, defaultBackend);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t){
        try {
          AgentShim.getAgent().IAgent_getModuleFeedback().error("Error in default backend feature", t);
        } catch (ThreadDeath td) {
          throw td;
        } catch (Throwable t2) {
          // swallow
        }
      }
    }
  }
  
  public boolean backendWasTouchedInMostRecentBlameFrame(){
    return backendWasTouchedInMostRecentBlameFrame;
  }
  
  public String getDefaultBackend(){
    Assertion.wilyAssert(false); //Deprecated!
    Assertion.wilyAssert(false);
    return defaultBackend;
  }


  public void setFrontBoundary(String component){
    //Not used
  }

  
  
  public void setEndBoundary(String component){
    //Not used
  }

  
  public void reset(){
    //Not used
  }
  
  public String getHost()
  {
      Assertion.wilyAssert(false); //Deprecated!
      return fHostName;
  }

  public int getPort()
  {
      Assertion.wilyAssert(false); //Deprecated!
      return fPort;
  }

}
