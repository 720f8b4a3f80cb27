package com.dorratra.introscope.spec.metric;

/**
 * Thrown when a metric type code is not a legal type.
 */
public class IllegalTypeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public IllegalTypeException(String message)
	{
		super(message);
	}
}
