/*
 * Exposes the host held by a ServerUrlCompositeProperty as a separately named property. The value
 * is read from the composite on every call, and the parent name is the composite's key.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.properties.DerivedProperty;

public class ServerHostProperty implements DerivedProperty {

	private ServerUrlCompositeProperty serverUrl;
	private String propKey;
	
	public ServerHostProperty(String key, ServerUrlCompositeProperty urlProperty)
	{		
		serverUrl = urlProperty;
		propKey = key;
	}

	public String getValue() {
		return serverUrl.getHost();
	}

	public String getParentPropertyName() {
		return serverUrl.getPropertyName();
	}

	public String getPropertyName() {
		return propKey;
	}

}
