package com.dorratra.util.classfile;

/**
 * Thrown when a string is not a valid method descriptor.
 */
public class InvalidMethodDescriptorException extends RuntimeException
{
	/**
	 * Unchecked, so it can pass through callers that do not declare it.
	 */
	public InvalidMethodDescriptorException(String message)
	{
		super(message);
	}
}
