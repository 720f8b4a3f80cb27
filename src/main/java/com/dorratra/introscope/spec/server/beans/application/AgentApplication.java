/*
 * Holds one web application deployed on one agent: its agent name, application name, root servlet
 * context path, web.xml text and a property map. The ObjectInput constructor rebuilds an instance
 * from a stream and writeExternal writes it out, so the two must handle the same five values in
 * the same order.
 */
package com.dorratra.introscope.spec.server.beans.application;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Defines an application that is a component of an agent application.
 */
public class AgentApplication implements IConstructorExternalizable {
  private final AgentName fAgent;
  private final String fApplicationName;
  private final String fRootServletContextPath;
  private String fWebXml;
  private HashMap fProperties;

  /**
   * Reads the fields in exactly the order writeExternal writes them; changing one without the
   * other breaks deserialization.
   */
  public AgentApplication(ObjectInput in) throws IOException, ClassNotFoundException {
	fAgent = (AgentName)in.readObject();
	fApplicationName = in.readUTF();
	fRootServletContextPath = in.readUTF();
	fWebXml = in.readUTF();
	fProperties = (HashMap)in.readObject();
  }
  
  /**
   * fProperties stays null here; writeExternal writes that null as an object, and getProperties
   * returns it.
   */
  public AgentApplication(AgentName agent, String applicationName, String rootPath,
      String webXml) {
	fAgent = agent;
	fApplicationName = applicationName;
	fRootServletContextPath = rootPath;
	fWebXml = webXml;
}
  
  /**
   * Identity is the agent plus the application name only, so root path, web.xml and properties are
   * ignored; any other type, including null, falls to Object's identity check and compares
   * unequal.
   */
  public boolean equals(Object obj) {
	if (obj instanceof AgentApplication) {
	  AgentApplication other = (AgentApplication)obj;
	  if (fAgent.equals(other.fAgent) && fApplicationName.equals(other.fApplicationName)) {
	    return true;
	  }
	  return false;
	} else {
	  return super.equals(obj);
	}
  }
  
  public int hashCode() {
    return new StringBuffer(String.valueOf(fAgent.toString())).append(fApplicationName).toString().hashCode();
  }
  
  public String toString() {
    return new StringBuffer(String.valueOf(fAgent.getAgentName())).append(" - ").append(fApplicationName).toString();
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(fAgent);
    out.writeUTF(fApplicationName);
    out.writeUTF(fRootServletContextPath);
    out.writeUTF(fWebXml);
    out.writeObject(fProperties);
  }
  
  public AgentName getAgent() {
	return fAgent;
  }

  public String getApplicationName() {
	return fApplicationName;
  }


  public HashMap getProperties() {
	return fProperties;
  }


  public String getRootServletContextPath() {
	return fRootServletContextPath;
  }


  public String getWebXml() {
	return fWebXml;
  }
}
