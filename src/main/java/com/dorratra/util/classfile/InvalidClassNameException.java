package com.dorratra.util.classfile;

/**
 * Thrown when a string is not a valid class name.
 */
public class InvalidClassNameException extends Exception
{
	/**
	 * Checked, unlike the method name and descriptor exceptions, so callers of
	 * ClassName.getClassName must handle it.
	 */
	public InvalidClassNameException(String message)
	{
		super(message);
	}
}
