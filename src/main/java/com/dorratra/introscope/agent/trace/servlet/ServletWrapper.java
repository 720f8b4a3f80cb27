package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

/**
 * Exposes a servlet object through reflection.
 */
public class ServletWrapper extends ObjectWrapper
{
	public static final String kServletInterfaceName = "javax.servlet.Servlet";

	ServletWrapper(ServletObjectFactory interfaceCache, Object servlet) throws ClassNotFoundException
	{
		super(interfaceCache, servlet);
	}

	public String getInterfaceClassName()
	{
		return kServletInterfaceName;
	}

	/**
	 * The context of the servlet's config; null when the servlet has no config (not initialized).
	 */
	public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		Object config = invokeEmptyArgumentMethodOnObject("getServletConfig");
		// The config goes through the shared interface cache, so the caller gets a context wrapper
		// rather than the raw context object.
		return (config == null) ? null : getInterfaceCache().getServletConfigWrapper(config).getServletContext();
	}
}
