package com.dorratra.introscope.spec.agent.beans.resource;

import java.io.IOException;

/**
 * Service through which the server reads a resource of the agent.
 */
public interface IAgentResourceService
{
	/**
	 * Read and transport failures both arrive as IOException; the resource comes back as text.
	 */
	public String getResource(String path) throws IOException;
}
