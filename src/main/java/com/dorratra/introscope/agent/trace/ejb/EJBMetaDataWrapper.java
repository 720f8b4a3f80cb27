/*
 * Reflective wrapper for EJB metadata: getRemoteInterfaceClass passes that method name to the
 * inherited invokeEmptyArgumentMethodOnObject and casts what comes back to Class.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective wrapper of a javax.ejb.EJBMetaData.
 */
public class EJBMetaDataWrapper extends ObjectWrapper
{
	public EJBMetaDataWrapper(EjbObjectFactory factory, Object object) throws ClassNotFoundException
	{
		super(factory, object);
	}

	public String getInterfaceClassName()
	{
		return "javax.ejb.EJBMetaData";
	}

	public Class getRemoteInterfaceClass() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// A result that is not a Class fails here with a ClassCastException.
		return (Class) invokeEmptyArgumentMethodOnObject("getRemoteInterfaceClass");
	}
}
