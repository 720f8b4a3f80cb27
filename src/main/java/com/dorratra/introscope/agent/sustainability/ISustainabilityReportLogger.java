/*
 * Output for a finished sustainability report, handed over as one list.
 */
package com.dorratra.introscope.agent.sustainability;

import java.util.List;

public interface ISustainabilityReportLogger {
	void log(List result);
}
