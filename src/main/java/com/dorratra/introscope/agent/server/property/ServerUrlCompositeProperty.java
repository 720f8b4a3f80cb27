/*
 * Composite property that exposes a server connection's host, port and socket factory class name
 * separately.
 */
package com.dorratra.introscope.agent.server.property;

import com.dorratra.util.properties.CompositeProperty;

public interface ServerUrlCompositeProperty extends CompositeProperty {

	public String getHost();
	public String getPort();
	public String getSocketFactory();
}
