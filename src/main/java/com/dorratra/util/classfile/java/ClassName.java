package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IPackageName;
import com.dorratra.util.classfile.InvalidClassNameException;

/**
 * A Java class name, accepted in dotted ("a.b.C") or class-file ("a/b/C") form.
 */
public class ClassName implements IClassName
{
	private final String	fInternalName;

	private ClassName(String internalName)
	{
		fInternalName = internalName;
	}

	/**
	 * Parses a dotted or slashed class name; array descriptors, mixed separators, empty parts and
	 * characters a class file forbids in a name are rejected.
	 */
	public static IClassName getClassName(String name) throws InvalidClassNameException
	{
		// Mixed separators such as "a.b/C" are refused; either single form is accepted.
		if (name == null || (name.indexOf('.') >= 0 && name.indexOf('/') >= 0))
		{
			throw new InvalidClassNameException("Invalid class name: " + name);
		}
		// Kept only in slashed form, so both spellings of one class give the same stored text.
		String internalName = name.replace('.', '/');
		if (!isValidInternalName(internalName))
		{
			throw new InvalidClassNameException("Invalid class name: " + name);
		}
		return new ClassName(internalName);
	}

	/**
	 * True if name is a class name in class-file form: non-empty parts separated by single
	 * slashes, with no '.', ';', '[' or white space.
	 */
	static boolean isValidInternalName(String name)
	{
		// Catches empty parts: "", "/a", "a/" and "a//b" all fail.
		if (name.length() == 0 || name.charAt(0) == '/' || name.charAt(name.length() - 1) == '/' || name.indexOf("//") >= 0)
		{
			return false;
		}
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// '[' refuses array descriptors such as "[I", and ';' refuses fragments such as
			// "La/B;".
			if (c == '.' || c == ';' || c == '[' || Character.isWhitespace(c))
			{
				return false;
			}
		}
		return true;
	}

	public String getReflectionFriendlyQualifiedNameString()
	{
		return fInternalName.replace('/', '.');
	}

	public String getContainerAndPackageAndNameString()
	{
		return fInternalName;
	}

	public IPackageName getPackageName()
	{
		int slash = fInternalName.lastIndexOf('/');
		// A class in the default package has no slash and gets an empty package name.
		final String packageName = (slash < 0) ? "" : fInternalName.substring(0, slash);
		return new IPackageName()
		{
			public String getNameString()
			{
				return packageName;
			}
		};
	}

	public String toString()
	{
		// Shown dotted, the way Class.getName() gives it.
		return getReflectionFriendlyQualifiedNameString();
	}
}
