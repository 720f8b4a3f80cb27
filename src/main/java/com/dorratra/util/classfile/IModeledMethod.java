/*
 * Queries on one method of a modeled class: its owner, name and descriptor, kind flags such as
 * constructor or static, whether bytecode is present, and annotation lookup.
 */
package com.dorratra.util.classfile;

/**
 * A method of an IModeledClass as the transformer sees it.
 */
public interface IModeledMethod
{
	public IModeledClass getModeledClass();

	public IMethodName getMethodName();

	public IMethodSignature getSignature();

	public boolean isInstanceConstructor();

	public boolean isClassConstructor();

	public boolean isStatic();

	public boolean isEntryPoint();

	public boolean hasBytecode();

	public boolean isComplex();

	public boolean isComplex(boolean ignoreAgentRestrictions);

	public boolean isRemote();

	public boolean containsAnnotation(IClassName annotationName);
}
