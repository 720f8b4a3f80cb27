package com.dorratra.introscope.agent.filter;

import com.dorratra.introscope.agent.transactiontrace.SamplingHelper;

/** Takes the first N transactions of each sampling interval (SamplingHelper holds N and the interval). */
public class FirstNPerIntervalSampler {

	/**
	 * True while the current interval's countdown still allows a sample.
	 */
	public static boolean shouldSample() {
		return SamplingHelper.samplingCountdownNotExpired();
	}
}
