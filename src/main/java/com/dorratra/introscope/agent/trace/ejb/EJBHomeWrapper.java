/*
 * Works on an EJB home object through reflection, with no compile-time reference to javax.ejb;
 * getEJBMetaData returns the home's metadata as a wrapper.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective wrapper of a javax.ejb.EJBHome.
 */
public class EJBHomeWrapper extends ObjectWrapper
{
	public EJBHomeWrapper(EjbObjectFactory factory, Object object) throws ClassNotFoundException
	{
		super(factory, object);
	}

	public String getInterfaceClassName()
	{
		return "javax.ejb.EJBHome";
	}

	/**
	 * Null when getEJBMetaData returned nothing or threw.
	 */
	public EJBMetaDataWrapper getEJBMetaData() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		Object metaData = invokeEmptyArgumentMethodOnObject("getEJBMetaData");
		// A non-null metadata object gets its wrapper from the interface cache, not from a new
		// EJBMetaDataWrapper.
		return metaData == null ? null : getInterfaceCache().getEJBMetaDataWrapper(metaData);
	}
}
