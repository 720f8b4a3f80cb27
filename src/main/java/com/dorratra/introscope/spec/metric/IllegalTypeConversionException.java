package com.dorratra.introscope.spec.metric;

/**
 * Thrown when a metric type cannot be converted to the requested type.
 */
public class IllegalTypeConversionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public IllegalTypeConversionException(String message)
	{
		super(message);
	}
}
