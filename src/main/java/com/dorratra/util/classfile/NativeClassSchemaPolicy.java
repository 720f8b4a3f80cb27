/*
 * Shared singleton policy that parses method descriptors as Java class-file descriptors; each call
 * builds a new ClassFileMethodDescriptor, so malformed input surfaces as its
 * InvalidMethodDescriptorException.
 */
package com.dorratra.util.classfile;

import com.dorratra.util.classfile.java.ClassFileMethodDescriptor;

/**
 * The schema policy of the running platform: Java class files.
 */
public class NativeClassSchemaPolicy implements IClassSchemaPolicy
{
	/**
	 * Created eagerly when the class loads.
	 */
	private static final NativeClassSchemaPolicy	kInstance = new NativeClassSchemaPolicy();

	private NativeClassSchemaPolicy()
	{
	}

	public static NativeClassSchemaPolicy getNativeClassSchemaPolicy()
	{
		return kInstance;
	}

	public IMethodSignature getMethodSignature(String descriptor) throws InvalidMethodDescriptorException
	{
		return new ClassFileMethodDescriptor(descriptor);
	}
}
