package com.dorratra.introscope.spec.metric;

/**
 * Thrown when values of incompatible types are combined.
 */
public class IncompatibleTypesException extends Exception
{
	private static final long serialVersionUID = 1L;

	public IncompatibleTypesException(String message)
	{
		super(message);
	}

	/**
	 * For a failure first seen as a ClassCastException, which stays attached as the cause.
	 */
	public IncompatibleTypesException(String message, ClassCastException cause)
	{
		super(message, cause);
	}
}
