/*
 * Parses a JVM method descriptor once, in the constructor, into parameter field descriptors and a
 * return descriptor, rejecting malformed text with InvalidMethodDescriptorException; the accessors
 * then only read the stored parts. The private endOfFieldType scans one field type and is used for
 * each parameter and for a non-void return type.
 */
package com.dorratra.util.classfile.java;

import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed JVM method descriptor such as "(ILjava/lang/String;[J)V".
 */
public class ClassFileMethodDescriptor implements IMethodSignature
{
	private final String		fDescriptor;
	private final String[]		fParameters;
	private final String		fReturn;

	public ClassFileMethodDescriptor(String descriptor) throws InvalidMethodDescriptorException
	{
		if (descriptor == null || descriptor.length() == 0 || descriptor.charAt(0) != '(')
		{
			throw new InvalidMethodDescriptorException("Method descriptor must start with '(': " + descriptor);
		}
		List parameters = new ArrayList();
		int index = 1;
		// Each pass consumes one parameter type; for "(ILjava/lang/String;[J)V" the list becomes
		// "I", "Ljava/lang/String;", "[J".
		while (index < descriptor.length() && descriptor.charAt(index) != ')')
		{
			int end = endOfFieldType(descriptor, index);
			parameters.add(descriptor.substring(index, end));
			index = end;
		}
		// Running off the end means the closing parenthesis never appeared, as in "(I".
		if (index >= descriptor.length())
		{
			throw new InvalidMethodDescriptorException("Method descriptor lacks ')': " + descriptor);
		}
		index++;
		// Void is accepted only here, as the return type, since endOfFieldType has no case for
		// 'V'; an empty return, as in "(I)", fails there.
		int end = (index < descriptor.length() && descriptor.charAt(index) == 'V') ? index + 1 : endOfFieldType(descriptor, index);
		// Anything after the return type, as in "(I)VV", is rejected.
		if (end != descriptor.length())
		{
			throw new InvalidMethodDescriptorException("Method descriptor has no single return type: " + descriptor);
		}
		fDescriptor = descriptor;
		fParameters = (String[]) parameters.toArray(new String[parameters.size()]);
		fReturn = descriptor.substring(index);
	}

	/**
	 * Returns the index just after the field type starting at start, or throws if there is none.
	 */
	private static int endOfFieldType(String descriptor, int start) throws InvalidMethodDescriptorException
	{
		int index = start;
		while (index < descriptor.length() && descriptor.charAt(index) == '[')
		{
			index++;
		}
		// The class-file format limits array types to 255 dimensions.
		if (index - start > 255)
		{
			throw new InvalidMethodDescriptorException("Array type has more than 255 dimensions: " + descriptor);
		}
		if (index >= descriptor.length())
		{
			throw new InvalidMethodDescriptorException("Method descriptor ends inside a type: " + descriptor);
		}
		char c = descriptor.charAt(index);
		if ("BCDFIJSZ".indexOf(c) >= 0)
		{
			return index + 1;
		}
		if (c == 'L')
		{
			int semicolon = descriptor.indexOf(';', index);
			// The class name between 'L' and the next ';' must be a valid slashed name, so "L;" or
			// "La.b.C;" fail.
			if (semicolon < 0 || !ClassName.isValidInternalName(descriptor.substring(index + 1, semicolon)))
			{
				throw new InvalidMethodDescriptorException("Invalid class type at " + index + ": " + descriptor);
			}
			return semicolon + 1;
		}
		throw new InvalidMethodDescriptorException("Invalid type '" + c + "' at " + index + ": " + descriptor);
	}

	public int getParameterCount()
	{
		return fParameters.length;
	}

	public String getParameterSignatureByIndex(int index)
	{
		return fParameters[index];
	}

	public String getReturnSlotSignature()
	{
		return fReturn;
	}

	/** The descriptor as given, e.g. "(I)I". */
	public String toString()
	{
		return fDescriptor;
	}
}
