package com.dorratra.util.classfile;

/**
 * Thrown when a string is not a valid method name.
 */
public class InvalidMethodNameException extends RuntimeException
{
	/**
	 * Unchecked, so it can pass through callers that do not declare it.
	 */
	public InvalidMethodNameException(String message)
	{
		super(message);
	}
}
