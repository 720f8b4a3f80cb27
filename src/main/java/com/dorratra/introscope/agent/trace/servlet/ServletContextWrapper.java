/*
 * Wraps a javax.servlet.ServletContext object and forwards the context-name, resource and
 * real-path calls to it by method name, casting each result to the expected Java type. Only the
 * context name is cached.
 */
package com.dorratra.introscope.agent.trace.servlet;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

public class ServletContextWrapper extends ObjectWrapper {

	static final String kServletContextInterfaceName = "javax.servlet.ServletContext";

	/**
	 * Cached after the first non-null result; a null name is looked up again on every call.
	 */
	private String fServletContextName;

	ServletContextWrapper(ServletObjectFactory interfaceCache, Object servletContext) throws ClassNotFoundException {
		super(interfaceCache, servletContext);
	}

	/**
	 * 
	 * @see com.dorratra.introscope.agent.trace.servlet.ObjectWrapper#getInterfaceClassName()
	 */
	public String getInterfaceClassName() {
		return kServletContextInterfaceName;
	}

	public String getServletContextName() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Only a null cache triggers the reflective call, so a context with no name pays for it
		// each time.
		if(fServletContextName == null) {
			fServletContextName = (String) invokeEmptyArgumentMethodOnObject("getServletContextName");
		}
		return fServletContextName;
	}

	public InputStream getResourceAsStream(String resourcePath) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Selects the single-String overload and passes the path as its only argument; the caller
		// owns and must close the returned stream.
		Object scInputStream = invokeMethodOnObject("getResourceAsStream",
				getOneStringParameterClassArray(), getObjectArray(resourcePath));
		return (InputStream) scInputStream;
	}

	public URL getResource(String resourcePath) throws SecurityException, IllegalArgumentException,
									    ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The result is cast to java.net.URL; the servlet API returns null when no resource is
		// mapped to the path.
		Object scURL = invokeMethodOnObject("getResource", getOneStringParameterClassArray(), getObjectArray(resourcePath));
		return (URL) scURL;
	}

	public String getRealPath(String resourcePath) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The servlet API returns null when the path cannot be turned into a local file path, for
		// example for content served from an archive.
		Object scFilePath = invokeMethodOnObject("getRealPath", getOneStringParameterClassArray(), getObjectArray(resourcePath));
		return (String) scFilePath;
	}

}
