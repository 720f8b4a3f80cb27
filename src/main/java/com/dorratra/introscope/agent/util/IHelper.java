package com.dorratra.introscope.agent.util;

/** A helper that tracers call by key, with up to three arguments and optionally more. */
public interface IHelper {

	Object invoke(Object tracedObject, int key);

	Object invoke(Object tracedObject, int key, Object arg1);

	Object invoke(Object tracedObject, int key, Object arg1, Object arg2);

	Object invoke(Object tracedObject, int key, Object arg1, Object arg2, Object arg3);

	/**
	 * Varargs form for more than three arguments; the extra ones arrive in other.
	 */
	Object invoke(Object tracedObject, int key, Object arg1, Object arg2, Object arg3, Object... other);
}
