/*
 * Wraps a javax.servlet.ServletConfig object and forwards the servlet-name and servlet-context
 * calls to it by method name.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.lang.reflect.InvocationTargetException;

public class ServletConfigWrapper extends ObjectWrapper {

	public static final String kServletConfigInterfaceName = "javax.servlet.ServletConfig";

	ServletConfigWrapper(ServletObjectFactory interfaceCache, Object servletConfig) throws ClassNotFoundException {
		super(interfaceCache, servletConfig);
	}

	/**
	 * 
	 * @see com.dorratra.introscope.agent.trace.servlet.ObjectWrapper#getInterfaceClassName()
	 */
	public String getInterfaceClassName() {
		return kServletConfigInterfaceName;
	}

	public ServletContextWrapper getServletContext() throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// A new ServletContextWrapper is built on each call, so its cached context name is not
		// shared between calls; the returned object is passed on without a null check.
		Object servletContextObject = invokeEmptyArgumentMethodOnObject("getServletContext");
		ServletContextWrapper servletContextWrapper = new ServletContextWrapper(getInterfaceCache(), servletContextObject);
		return servletContextWrapper;
	}

	public String getServletName() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getServletName");
	}
	
}
