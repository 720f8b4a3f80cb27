package com.dorratra.introscope.agent.sustainability;

import com.dorratra.introscope.agent.trace.ProbeInformation;

/**
 * Times one traced call: from creation (tracer loading) to endStartTrace is start-up work, from
 * startEndTrace to endEndTrace is finishing work; both count as time in tracers. At endEndTrace the
 * times are handed to the service.
 */
public class SustainabilityServiceTrace implements ISustainabilityServiceTrace {
	private final SustainabilityService fService;
	private final long fStart;
	private long fEndStart;
	private long fStartEnd;
	private long fEndEnd;
	private ProbeInformation fProbeInfo;

	public SustainabilityServiceTrace(SustainabilityService service) {
		fService = service;
		fStart = System.nanoTime();
	}

	public void endStartTrace() {
		fEndStart = System.nanoTime();
	}

	public void startEndTrace() {
		fStartEnd = System.nanoTime();
	}

	public void endEndTrace() {
		fEndEnd = System.nanoTime();
		// A zero field means that phase was never marked, so an incomplete trace or one without a
		// probe is dropped, not stored.
		if (fProbeInfo != null && fEndStart != 0 && fStartEnd != 0) {
			fService.storeAway(this);
		}
	}

	public ProbeInformation getProbeInfo() {
		return fProbeInfo;
	}

	public void setProbeInfo(ProbeInformation probeInfo) {
		fProbeInfo = probeInfo;
	}

	public long getTotalElapsedTime() {
		return fEndEnd - fStart;
	}

	public long getTotalTimeInTracers() {
		// Example: start 0, endStart 3, startEnd 10, endEnd 12 gives 3 + 2 = 5 in tracers, out of
		// a total of 12.
		return (fEndStart - fStart) + (fEndEnd - fStartEnd);
	}
}
