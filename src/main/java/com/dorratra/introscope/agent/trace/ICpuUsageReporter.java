package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.InformationNotAvailableException;

/**
 * Source of the CPU time used so far by the current thread.
 */
public interface ICpuUsageReporter {

	/**
	 * Throws InformationNotAvailableException when no CPU time can be obtained.
	 */
	public long ICpuUsageReporter_getCpuUsage() throws InformationNotAvailableException;
}
