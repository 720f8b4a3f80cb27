package com.dorratra.introscope.spec.server.beans.loadbalancing;

/**
 * Thrown by the load balancer to ask the agent to wait before asking again.
 */
public class WaitException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final long fWaitTime;

	/**
	 * Unchecked, so it can leave ILoadBalancer methods that declare no exceptions. getWaitTime
	 * gives the delay in ms.
	 */
	public WaitException(long waitTimeInMillis)
	{
		super("Wait " + waitTimeInMillis + " ms");
		fWaitTime = waitTimeInMillis;
	}

	public long getWaitTime()
	{
		return fWaitTime;
	}
}
