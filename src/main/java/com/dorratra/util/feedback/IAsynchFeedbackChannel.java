package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;

/**
 * A feedback channel that holds messages and writes them on a heartbeat, configured from a watched profile.
 */
public interface IAsynchFeedbackChannel {

	/**
	 * The watcher supplies the profile's properties, and the resource names the watched profile.
	 */
	void setConfiguration(ConfigurationWatcher watcher, IResource resource);

	/**
	 * Registers the writing of held messages as heartbeat work.
	 */
	void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat);
}
