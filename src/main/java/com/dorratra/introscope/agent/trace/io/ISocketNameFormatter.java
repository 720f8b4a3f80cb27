package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.trace.InvocationData;

/**
 * Formats a socket metric name for one metric position of the socket's metrics cache.
 */
public interface ISocketNameFormatter
{
	/**
	 * Null when the socket of the invocation is not known.
	 */
	public String ISocketNameFormatter_format(String name, InvocationData data, int socketMetricPosition);
}
