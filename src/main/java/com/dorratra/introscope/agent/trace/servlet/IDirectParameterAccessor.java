package com.dorratra.introscope.agent.trace.servlet;

import java.util.Map;

/**
 * Reads one named value of a request through an IServletRequestHelper (no reflection).
 */
public interface IDirectParameterAccessor
{
	/**
	 * The name the value is reported under, e.g. "httprequest.header.X".
	 */
	public String IParameterAccessor_getParameterName();

	/**
	 * Null when the request has no such value.
	 */
	public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap);
}
