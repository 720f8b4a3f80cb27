package com.dorratra.util.classfile;

/**
 * Parses the schema strings (method descriptors) of one class-file format.
 */
public interface IClassSchemaPolicy
{
	/**
	 * Throws InvalidMethodDescriptorException when the descriptor does not parse.
	 */
	public IMethodSignature getMethodSignature(String descriptor) throws InvalidMethodDescriptorException;
}
