package com.dorratra.introscope.agent.trace.servlet;

/**
 * Reads the user id of a request through an IServletRequestHelper (no reflection).
 */
public interface IDirectUserIDAccessor
{
	/**
	 * Null when the request carries no user id.
	 */
	public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request);
}
