package com.dorratra.util.feedback;

import com.dorratra.util.properties.IndexedProperties;

/**
 * The application's root feedback channel: it can be (re)configured from the profile's log4j keys.
 */
public interface IApplicationFeedbackChannel extends IModuleFeedbackChannel {

	/**
	 * Tells whether the properties hold logging keys worth passing to setConfiguration.
	 */
	boolean containsLoggingConfiguration(IndexedProperties properties);

	void setConfiguration(IndexedProperties properties);

	/**
	 * Sets the root to VERBOSE and adds console output if no appender exists.
	 */
	void setRootVerbose();
}
