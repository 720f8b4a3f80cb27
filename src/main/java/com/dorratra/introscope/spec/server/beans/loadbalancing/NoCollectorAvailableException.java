package com.dorratra.introscope.spec.server.beans.loadbalancing;

/**
 * Thrown when no collector can take the agent.
 */
public class NoCollectorAvailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * No message; the type alone says that no collector can take the agent.
	 */
	public NoCollectorAvailableException()
	{
		super();
	}
}
