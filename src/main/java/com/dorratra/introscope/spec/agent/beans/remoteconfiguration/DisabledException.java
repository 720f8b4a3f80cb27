package com.dorratra.introscope.spec.agent.beans.remoteconfiguration;

/**
 * Thrown when a remote configuration request is refused.
 */
public class DisabledException extends java.io.IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * An IOException, so it passes through methods declared to throw only IOException.
	 */
	public DisabledException(String message)
	{
		super(message);
	}
}
