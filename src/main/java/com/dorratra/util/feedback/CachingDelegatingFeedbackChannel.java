package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

/**
 * The agent's wrapper around its application channel. It gives messages without a module the agent's
 * module and, once a map factory is set, caches per module and level whether logging is enabled, in
 * the factory's aging "FeedbackChannel...Cache" maps (entries age out, so log level changes are seen).
 * Configuration calls are passed on to the wrapped channel.
 */
public class CachingDelegatingFeedbackChannel extends DelegatingFeedbackChannel
		implements IApplicationFeedbackChannel, IAsynchFeedbackChannel {

	/**
	 * This field is written once by setMapFactory and read without a lock by isLogEnabled, hence
	 * volatile. Until a factory is set it is null and nothing is cached.
	 */
	private volatile IAgedMap[] fCaches;

	public CachingDelegatingFeedbackChannel(IApplicationFeedbackChannel delegate, Module module) {
		super(delegate, module);
	}

	/**
	 * Calling this again swaps all six caches at once, and answers cached in the old maps are no
	 * longer consulted.
	 */
	public void setMapFactory(IConcurrentMapFactory factory) {
		// Indexed in SeverityLevel order: TRACE, DEBUG, VERBOSE, INFO, WARN, ERROR.
		fCaches = new IAgedMap[] {
				factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelTraceCacheName),
				factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelDebugCacheName),
				factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelVerboseCacheName),
				factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelInfoCacheName),
				factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelWarnCacheName),
				factory.getConcurrentAgingMap(IConcurrentMapFactory.kFeedbackChannelErrorCacheName) };
	}

	public boolean isLogEnabled(SeverityLevel level, Module module) {
		final IAgedMap[] caches = fCaches;
		// compareTo(TRACE) is the rank difference, so TRACE maps to 0 and ERROR to 5. A new level
		// needs one more map here, and a null map from the factory disables caching for that level
		// only.
		final IAgedMap cache = (caches == null) ? null : caches[level.compareTo(SeverityLevel.TRACE)];
		if (cache == null) {
			return super.isLogEnabled(level, module);
		}
		// The key is the module name alone, so two Module objects with the same name share one
		// entry per level.
		final String key = (module == null ? getDefaultModule() : module).getName();
		Boolean enabled = (Boolean) cache.getAged(key);
		if (enabled == null) {
			// The original module is passed on, and the superclass resolves null to the default
			// module itself.
			enabled = Boolean.valueOf(super.isLogEnabled(level, module));
			cache.addAged(key, enabled);
		}
		return enabled.booleanValue();
	}

	private IApplicationFeedbackChannel getApplicationDelegate() {
		// The constructor only accepts an IApplicationFeedbackChannel, so this cast holds.
		return (IApplicationFeedbackChannel) getDelegate();
	}

	public boolean containsLoggingConfiguration(IndexedProperties properties) {
		return getApplicationDelegate().containsLoggingConfiguration(properties);
	}

	public void setConfiguration(IndexedProperties properties) {
		getApplicationDelegate().setConfiguration(properties);
	}

	public void setRootVerbose() {
		getApplicationDelegate().setRootVerbose();
	}

	public void setConfiguration(ConfigurationWatcher watcher, IResource resource) {
		if (getDelegate() instanceof IAsynchFeedbackChannel) {
			((IAsynchFeedbackChannel) getDelegate()).setConfiguration(watcher, resource);
		} else {
			// Without an asynchronous delegate, the watcher's current properties are applied once,
			// here.
			setConfiguration(watcher.getProperties());
		}
	}

	public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat) {
		// Without an asynchronous delegate, nothing is registered with the heartbeat.
		if (getDelegate() instanceof IAsynchFeedbackChannel) {
			((IAsynchFeedbackChannel) getDelegate()).addAsyncLoggingToHeartbeat(heartbeat);
		}
	}
}
