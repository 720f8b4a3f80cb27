package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

import java.io.IOException;

/**
 * Service through which the server sends configuration files to the agent.
 */
public interface IAgentRemoteConfigurationService
{
	/**
	 * The whole file travels in fileData. DisabledException and DisallowedException are
	 * IOExceptions, so a catch of IOException also catches these refusals.
	 */
	public void sendConfigurationFile(String fileName, String relativeDestinationDir, byte[] fileData) throws IOException;
}
