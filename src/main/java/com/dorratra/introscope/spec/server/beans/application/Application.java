/*
 * Groups the per-agent parts of one named application, keeping at most one AgentApplication per
 * AgentName in a map. Equality and hashing use only the application name, and the map is
 * externalized together with that name.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class Application implements IConstructorExternalizable {
  private String fApplicationName;
  private HashMap fAgentApplications = new HashMap();
  public static final String kAppsCategory = "Frontends|Apps";

  /**
   * Mirrors writeExternal, reading the name first and then the map; a ClassNotFoundException from
   * the map is rethrown as an IOException, so callers deal with only one failure type.
   */
  public Application(ObjectInput in) throws IOException {
    fApplicationName = in.readUTF();
    try {
      fAgentApplications = (HashMap)in.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e.toString());
    }
  }
  
  public Application(String appName) {
    fApplicationName = appName;
  }
  
  public String getApplicationName() {
    return fApplicationName;
  }
  
  /**
   * The map is keyed by the part's agent, so adding a second part for the same agent replaces the
   * first.
   */
  public void addAgentApplication(AgentApplication agentApp) {
    fAgentApplications.put(agentApp.getAgent(), agentApp);
  }
  
  public AgentApplication removeAgentApplication(AgentName process) {
    return (AgentApplication)fAgentApplications.remove(process);
  }
  
  public AgentApplication getAgentApplication(String agentName) {
    // Map keys are AgentName objects, so the string is looked up as the AgentName it names.
    try {
      return (AgentApplication)fAgentApplications.get(AgentName.getAgentName(agentName));
    } catch (BadlyFormedNameException e) {
      return null;
    }
  }
  
  /**
   * Returns a new array of the current parts in the map's iteration order, which HashMap leaves
   * unspecified; an empty map gives a zero-length array.
   */
  public AgentApplication[] getAgentApplications() {
    return (AgentApplication[])fAgentApplications.values().toArray(new AgentApplication[0]);
  }
  
  public boolean equals(Object obj) {
    if (obj instanceof Application) {
      Application other = (Application)obj;
      return fApplicationName.equals(other.fApplicationName);
    } else {
      return super.equals(obj);
    }
  }
  
  public int hashCode() {
    return fApplicationName.hashCode();
  }
  
  public String toString() {
    return fApplicationName;
  }
  
  public void writeExternal (ObjectOutput out) throws IOException {
    out.writeUTF(fApplicationName);
    out.writeObject(fAgentApplications);
  }

}
