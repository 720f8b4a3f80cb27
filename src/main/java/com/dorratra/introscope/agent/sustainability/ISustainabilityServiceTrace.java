/*
 * SustainabilityServiceTrace stores its times only when endStartTrace, startEndTrace and
 * endEndTrace all run and probe info is set.
 */
package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

public interface ISustainabilityServiceTrace {
	void endEndTrace();
	void endStartTrace();
	ProbeInformation getProbeInfo();
	long getTotalElapsedTime();
	long getTotalTimeInTracers();
	void setProbeInfo(ProbeInformation probeInfo);
	void startEndTrace();
}
