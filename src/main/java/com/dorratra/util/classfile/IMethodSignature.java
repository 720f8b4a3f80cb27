package com.dorratra.util.classfile;

/**
 * The parameter and return types of a method, each as a JVM field descriptor ("I", "Ljava/lang/String;", "[J").
 */
public interface IMethodSignature
{
	/**
	 * 0 for "()V"; valid parameter indexes run from 0 to this count minus 1.
	 */
	public int getParameterCount();

	/** The field descriptor of the parameter at index (0-based). */
	public String getParameterSignatureByIndex(int index);

	/** The field descriptor of the return type, "V" for void. */
	public String getReturnSlotSignature();
}
