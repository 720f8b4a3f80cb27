package com.dorratra.introscope.agent.intelligent.entrypoint.apis;

/**
 * Wraps a stack trace element together with its position in the trace, so the index survives when
 * filters drop or reorder elements.
 */
public interface IndexAwareTraceElement {

	/**
	 * Return the name of the source file containing the execution point
	 * represented by this stack trace element. 
	 *
	 * @return the name of the source file containing the execution point
	 * 		   represented by this stack trace element.
	 */
	public String getFileName();

	/**
	 * Return the line number of the source line containing the
	 * execution point represented by this stack trace element.
	 *
	 * @return the line number of the source line containing the execution
	 * 		   point represented by this stack trace element, or a negative
	 *         number if this information is unavailable.
	 *
	 */
	public int getLineNumber();
	
	/**
	 * Return the package name of the class declaring the method represented by
	 * this stack trace element.
	 *
	 * @return the package name of the class containing the
	 *		   execution point represented by this stack trace element.
	 */
	public String getPackageName();
	
	/**
	 * Return the fully qualified name of the class containing the
	 * execution point represented by this stack trace element.
	 *
	 * @return the fully qualified name of the class containing the
	 *		   execution point represented by this stack trace element.
	 */
	public String getClassName();

	/**
	 * Return the name of the method containing the execution point
	 * represented by this stack trace element. If the execution point is
	 * contained in an instance or class initializer, this method will
	 * return the appropriate <i>special method name</i>, <tt>&lt;init&gt;</tt>
	 * or <tt>&lt;clinit&gt;</tt>, as per Section 3.9 of <i>The Java
	 * Virtual Machine Specification</i>.
	 *
	 * @return the name of the method containing the execution point
	 *		   represented by this stack trace element.
	 */
	public String getMethodName();
	
	/**
	 * Returns true if the method containing the execution point
	 * represented by this stack trace element is a native method.
	 *
	 * @return <code>true</code> if the method containing the execution point
	 *		   represented by this stack trace element is a native method.
	 */
	public boolean isNativeMethod();
	
	/**
	 * Returns the index of this element in the stack that holds it
	 * 
	 * @return index of this trace element
	 */
	public int getIndex();
	
	/**
	 * Returns the array-size of trace stack container
	 * 
	 * @return array-size of trace stack
	 */
	public int getSizeOfMyStackTrace();
	
	/**
	 * Returns the actual StackTraceElement
	 * 
	 * @return StackTraceElement represented by this trace element
	 */
	public StackTraceElement getStackTraceElement();
}
