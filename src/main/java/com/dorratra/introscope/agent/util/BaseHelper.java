/*
 * Implements every IHelper invoke overload as a no-op that returns null for any key and arguments,
 * so a subclass need override only the arities it actually handles.
 */
package com.dorratra.introscope.agent.util;

public class BaseHelper implements IHelper {
	
	public BaseHelper() {
		super();
	}

	@Override
	public Object invoke(Object tracedObject, int key) {
		return null;
	}

	@Override
	public Object invoke(Object tracedObject, int key, Object arg1) {
		return null;
	}

	@Override
	public Object invoke(Object tracedObject, int key, Object arg1, Object arg2) {
		return null;
	}

	@Override
	public Object invoke(Object tracedObject, int key, Object arg1, Object arg2, Object arg3) {
		return null;
	}

	@Override
	public Object invoke(Object tracedObject, int key, Object arg1, Object arg2, Object arg3, Object... other) {
		return null;
	}
}
