package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;

import java.net.InetAddress;

/**
 * Which sockets the socket tracers report on: every one (no profile property narrows them), so
 * required-filtering is off and every host and port is required.
 */
public class SocketConfiguration
{
	/**
	 * One shared instance serves every agent, since nothing in it depends on the profile.
	 */
	private static final SocketConfiguration kEverySocket = new SocketConfiguration();

	/**
	 * Nothing is read from the agent's profile.
	 */
	public static void setAgent(IAgent agent)
	{
	}

	public static SocketConfiguration getSocketConfiguration(IAgent agent)
	{
		return kEverySocket;
	}

	public boolean isRequiredEnabled()
	{
		// Filtering is off; isRequired accepts every host and port anyway.
		return false;
	}

	public boolean isRequired(int filter, InetAddress address)
	{
		return true;
	}

	public boolean isRequired(int filter, int port)
	{
		return true;
	}
}
