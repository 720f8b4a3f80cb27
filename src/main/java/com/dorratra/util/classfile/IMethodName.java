package com.dorratra.util.classfile;

/**
 * A validated method name, optionally with its descriptor.
 */
public interface IMethodName
{
	/** The name followed by the JVM descriptor, e.g. "checkout(I)I"; the bare name when no descriptor is known. */
	public String getNameAndSignatureString();

	/** The parsed descriptor, or null when no descriptor is known. */
	public IMethodSignature getSignature();
}
