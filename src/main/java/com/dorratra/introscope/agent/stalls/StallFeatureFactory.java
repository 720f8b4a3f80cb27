package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;

/** Gives each blame stack a stall feature with the threshold this factory was made with. */
public class StallFeatureFactory implements IBlameStackFeatureFactory {
	private final long fThresholdInMillis;

	/** The threshold is in seconds. */
	public StallFeatureFactory(int stallThresholdInSeconds) {
		// Multiplying by a long keeps large thresholds from overflowing int; for example, 30
		// seconds gives 30000 ms.
		fThresholdInMillis = stallThresholdInSeconds * 1000L;
	}

	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack) {
		// Each stack gets its own feature, and all of them share this threshold.
		return new StallFeature(fThresholdInMillis, stack);
	}
}
