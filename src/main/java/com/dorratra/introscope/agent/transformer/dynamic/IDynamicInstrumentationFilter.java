package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Decides which loaded classes and methods redefinition may touch and which carry probes.
 */
public interface IDynamicInstrumentationFilter {

	boolean canRedefine(Class cls);

	boolean isLikelyToChangeIfRedefined(Class cls);

	boolean hasTracers(Class cls);

	/**
	 * These overloads decide per modeled method, not per loaded class.
	 */
	boolean canRedefine(IModeledClass cls, IModeledMethod method);

	boolean hasTracers(IModeledClass cls, IModeledMethod method);
}
