/*
 * Calls methods on a wrapped session object by name through the inherited invoke helpers, casting
 * or wrapping what they return. getServletContext hands the returned context to a
 * ServletContextWrapper built on the same factory, so both wrappers share one cache.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

public class SessionWrapper extends ObjectWrapper{

	private static final String kHttpSessionInterfaceName = "javax.servlet.http.HttpSession";
	private static final String kGetServletContextMethod = "getServletContext";
	
	SessionWrapper(ServletObjectFactory interfaceCache, Object session) throws ClassNotFoundException
	{
	super(interfaceCache,session);
	}
	
	public String getInterfaceClassName()
	{
		return kHttpSessionInterfaceName;
	}
	
	public String getId() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// The result is cast to String, so a non-String return raises ClassCastException.
		return (String)invokeEmptyArgumentMethodOnObject("getId");
	}

	public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
		Object servletContext = invokeEmptyArgumentMethodOnObject(kGetServletContextMethod);
		// Reusing this wrapper's cache keeps lookups in one shared factory.
		return new ServletContextWrapper(getInterfaceCache(), servletContext);
	}
	
	public Object getAttribute(String key) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// The one-String parameter array picks the single-String overload, and the key is passed
		// through unchanged.
		return invokeMethodOnObject("getAttribute",getOneStringParameterClassArray(), new Object[] {key});

	}
	
	public Object getValue(String key) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		return invokeMethodOnObject("getValue", getOneStringParameterClassArray(), new Object[] {key});

	}

}
