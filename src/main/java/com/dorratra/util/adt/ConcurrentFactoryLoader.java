package com.dorratra.util.adt;

import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

/** Creates the agent's concurrent map and queue factories. */
public class ConcurrentFactoryLoader {
	private ConcurrentFactoryLoader() {
	}

	/** Returns null, after logging, when the factory cannot be built. */
	public static IConcurrentMapFactory getConcurrentMapFactory(IApplicationFeedbackChannel feedback, IndexedProperties properties) {
		// Construction failures are reported through feedback, so feedback must be non-null.
		// Errors other than RuntimeException propagate.
		try {
			return new ConcurrentMapFactory(feedback, properties);
		} catch (RuntimeException e) {
			feedback.error("Unable to create the concurrent map factory: " + e);
			return null;
		}
	}

	public static IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory(IApplicationFeedbackChannel feedback) {
		return new ConcurrentLinkedQueueFactory();
	}
}
