package com.dorratra.introscope.spec.agent.beans.appmap;

/**
 * Agent bean that decides which application map data is sent.
 */
public interface IAppMapDecisionSupportBean
{
	/**
	 * Told when the map data it was handed with has been sent.
	 */
	public interface ICallBackOnSent
	{
	}
}
