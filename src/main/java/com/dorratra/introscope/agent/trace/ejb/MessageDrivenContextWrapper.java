package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective wrapper of a javax.ejb.MessageDrivenContext.
 */
public class MessageDrivenContextWrapper extends ObjectWrapper
{
	public MessageDrivenContextWrapper(EjbObjectFactory factory, Object object) throws ClassNotFoundException
	{
		super(factory, object);
	}

	public String getInterfaceClassName()
	{
		return "javax.ejb.MessageDrivenContext";
	}

	/**
	 * Null when there is no home (a local bean) or getEJBHome threw.
	 */
	public EJBHomeWrapper getEJBHome() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		Object home = invokeEmptyArgumentMethodOnObject("getEJBHome");
		// A null home stays null instead of being wrapped; any other home is wrapped through the
		// interface cache of this wrapper.
		return home == null ? null : getInterfaceCache().getEJBHomeWrapper(home);
	}
}
