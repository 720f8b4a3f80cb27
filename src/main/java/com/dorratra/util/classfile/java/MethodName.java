/*
 * Holds a validated method name and an optional parsed descriptor, built either from text such as
 * "checkout(I)I" or from a reflected Method, whose descriptor is assembled type by type and then
 * parsed by ClassFileMethodDescriptor. The name and signature string rejoins the two parts, so
 * "checkout(I)I" splits into "checkout" and "(I)I" and comes back unchanged.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A Java method name with, when known, its JVM descriptor: "checkout(I)I" or just "checkout".
 */
public class MethodName implements IMethodName
{
	private final String						fName;
	private final ClassFileMethodDescriptor		fDescriptor;

	private MethodName(String name, ClassFileMethodDescriptor descriptor)
	{
		fName = name;
		fDescriptor = descriptor;
	}

	/**
	 * Parses "name(descriptor)" or a bare "name".
	 */
	public static IMethodName getMethodName(String nameAndDescriptor) throws InvalidMethodNameException, InvalidMethodDescriptorException
	{
		if (nameAndDescriptor == null)
		{
			throw new InvalidMethodNameException("Invalid method name: null");
		}
		// Only the first '(' splits name from descriptor; with none, the descriptor stays null and
		// the whole text must be a valid name.
		int paren = nameAndDescriptor.indexOf('(');
		String name = (paren < 0) ? nameAndDescriptor : nameAndDescriptor.substring(0, paren);
		// The name is checked before the descriptor is parsed, so a bad name is reported even when
		// the descriptor is also bad.
		checkName(name);
		return new MethodName(name, (paren < 0) ? null : new ClassFileMethodDescriptor(nameAndDescriptor.substring(paren)));
	}

	/**
	 * Builds the name and descriptor of a reflected method; validate also checks the name.
	 */
	public static MethodName getMethodName(Method method, boolean validate) throws InvalidMethodNameException, InvalidMethodDescriptorException
	{
		// Without validate the reflected name is taken as is; the descriptor is still validated by
		// parsing.
		if (validate)
		{
			checkName(method.getName());
		}
		StringBuffer descriptor = new StringBuffer("(");
		Class[] parameters = method.getParameterTypes();
		for (int i = 0; i < parameters.length; i++)
		{
			appendDescriptor(descriptor, parameters[i]);
		}
		// For int m(String[] a, long b) the buffer becomes "([Ljava/lang/String;J)I".
		appendDescriptor(descriptor.append(')'), method.getReturnType());
		return new MethodName(method.getName(), new ClassFileMethodDescriptor(descriptor.toString()));
	}

	public static boolean isProtected(Method method)
	{
		return Modifier.isProtected(method.getModifiers());
	}

	/**
	 * A method name must be non-empty and free of '.', ';', '[', '/', '<', '>', '(', ')' and white
	 * space, except the special names "<init>" and "<clinit>".
	 */
	private static void checkName(String name) throws InvalidMethodNameException
	{
		if (name.equals("<init>") || name.equals("<clinit>"))
		{
			return;
		}
		boolean valid = name.length() > 0;
		// The loop stops at the first forbidden character; an empty name never enters it and stays
		// invalid.
		for (int i = 0; valid && i < name.length(); i++)
		{
			char c = name.charAt(i);
			valid = ".;[/<>()".indexOf(c) < 0 && !Character.isWhitespace(c);
		}
		if (!valid)
		{
			throw new InvalidMethodNameException("Invalid method name: " + name);
		}
	}

	private static void appendDescriptor(StringBuffer buffer, Class type)
	{
		// Each array dimension adds one '[' before the element type, so long[][] gives "[[J".
		while (type.isArray())
		{
			buffer.append('[');
			type = type.getComponentType();
		}
		// Class.getName gives the binary name, so a nested class a.b.C$D becomes "La/b/C$D;".
		if (!type.isPrimitive())
		{
			buffer.append('L').append(type.getName().replace('.', '/')).append(';');
		}
		else if (type == Integer.TYPE) buffer.append('I');
		else if (type == Long.TYPE) buffer.append('J');
		else if (type == Boolean.TYPE) buffer.append('Z');
		else if (type == Byte.TYPE) buffer.append('B');
		else if (type == Character.TYPE) buffer.append('C');
		else if (type == Short.TYPE) buffer.append('S');
		else if (type == Float.TYPE) buffer.append('F');
		else if (type == Double.TYPE) buffer.append('D');
		else buffer.append('V');
	}

	/** The parsed descriptor (its toString is the descriptor text), or null when none is known. */
	public ClassFileMethodDescriptor getMethodDescriptor()
	{
		return fDescriptor;
	}

	public IMethodSignature getSignature()
	{
		return fDescriptor;
	}

	public String getNameAndSignatureString()
	{
		// Concatenation uses the descriptor's toString, which is its original text.
		return (fDescriptor == null) ? fName : fName + fDescriptor;
	}

	public String toString()
	{
		return getNameAndSignatureString();
	}
}
