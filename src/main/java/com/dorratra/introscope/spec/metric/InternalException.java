package com.dorratra.introscope.spec.metric;

/**
 * Unchecked wrapper for a failure that cannot happen when the code is right.
 */
public class InternalException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public InternalException(Throwable cause)
	{
		super(cause);
	}
}
