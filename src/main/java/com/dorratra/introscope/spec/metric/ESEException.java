package com.dorratra.introscope.spec.metric;

/**
 * Unchecked failure while reporting metric data.
 */
public class ESEException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through reporting calls that declare no exceptions.
	 */
	public ESEException(String message)
	{
		super(message);
	}
}
