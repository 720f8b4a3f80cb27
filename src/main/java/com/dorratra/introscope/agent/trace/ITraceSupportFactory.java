package com.dorratra.introscope.agent.trace;

/**
 * Plug-in that hands tracers a shared support object.
 */
public interface ITraceSupportFactory {

	/**
	 * The type of the returned object is left to the plug-in; tracers must cast it themselves.
	 */
	public Object getTraceSupportInstance();
}
