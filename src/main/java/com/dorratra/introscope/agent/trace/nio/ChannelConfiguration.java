package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;

import java.net.InetAddress;

/**
 * Which NIO channel connections report metrics: every one (no profile property narrows them).
 */
public class ChannelConfiguration {

	/**
	 * One shared instance serves every agent; every selector, address and port is accepted.
	 */
	private static final ChannelConfiguration kEveryChannel = new ChannelConfiguration();

	/** Nothing is read from the agent's profile. */
	public static void setAgent(IAgent agent) {
	}

	public static ChannelConfiguration getChannelConfiguration(IAgent agent) {
		return kEveryChannel;
	}

	public boolean isRequired(int selector, InetAddress address) {
		return true;
	}

	public boolean isRequired(int selector, int port) {
		return true;
	}
}
