/*
 * Adds a map from property name to property value on top of the base result. The map is written to
 * the stream before the base fields and read back in that same order.
 */
package com.ca.apm.agentmgr.core.result;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * This class stores all the configurable properties for an agent in a HashMap
 */
public class PropertyAgentMgrResult extends AgentMgrResult implements Externalizable
{
	/**
	 * Null after the no-arg constructor until readExternal fills it; both other constructors start
	 * it empty.
	 */
	protected HashMap fProperties; // key = property name, value = property value

	public static final int kPropertyChangeResultType = 10;
	public static final int kPropertyValueRequest       = 11;

	public PropertyAgentMgrResult()
	{
	}

	public PropertyAgentMgrResult(String agentName, int status, int resultType)
	{
		super( agentName, status, resultType );
		fProperties = new HashMap ();
	}

	/**
	 * Returns null for an absent key. Values are cast to String, which holds for entries added
	 * through addProperty.
	 */
	public String getPropertyValue(String key)
	{
		return (String)fProperties.get(key);
	}

	public Map getProperties() {
		return fProperties;
	}

	public void addProperty(String key, String value) {
		fProperties.put(key, value);
	}

	public PropertyAgentMgrResult( AgentMgrResult result )
	{
		super( result );
		fProperties = new HashMap ();
	}

	/**
	 * Map first, then the base fields; readExternal must keep this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(fProperties);
		super.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fProperties = (HashMap)in.readObject();
		super.readExternal(in);
	}


}
