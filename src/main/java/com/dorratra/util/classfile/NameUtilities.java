package com.dorratra.util.classfile;

/**
 * Helpers for class and method names in messages and metric names.
 */
public class NameUtilities
{
	private NameUtilities()
	{
	}

	/**
	 * "a.b.C", "m", "(I)V" gives "a.b.C.m(I)V"; a slashed class name is shown dotted.
	 */
	public static String generateFullMethodName(String className, String methodName, String methodDescriptor)
	{
		StringBuffer result = new StringBuffer();
		// A null class name gives just the method name and descriptor, with no leading dot.
		if (className != null)
		{
			// Slashed class-file names are converted so the result always shows a dotted class
			// name.
			result.append(className.replace('/', '.')).append('.');
		}
		result.append(methodName);
		if (methodDescriptor != null)
		{
			result.append(methodDescriptor);
		}
		return result.toString();
	}

	/**
	 * The dotted name of the object's runtime class.
	 */
	public static String getFullClassName(Object object)
	{
		// Nested classes keep their '$', e.g. "a.b.C$D"; a null object throws
		// NullPointerException.
		return object.getClass().getName();
	}

	/**
	 * The class name without its package: "a.b.C" or "a/b/C" gives "C"; null stays null.
	 */
	public static String parseSimpleClassName(String className)
	{
		if (className == null)
		{
			return null;
		}
		// Whichever separator comes last wins; with neither, -1 + 1 = 0 keeps the whole name.
		return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('/')) + 1);
	}
}
