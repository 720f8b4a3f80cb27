package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

/**
 * Thrown when a remote configuration request is refused.
 */
public class DisallowedException extends java.io.IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * An IOException, so it passes through methods declared to throw only IOException.
	 */
	public DisallowedException(String message)
	{
		super(message);
	}
}
