package com.dorratra.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

/**
 * Watches a configuration file: reads it at construction and, on each run of its heartbeat
 * behavior (the heartbeat's minimum period), re-reads it when its modification time or size
 * changed and hands the new properties to every listener. A new listener hears the current
 * properties at once.
 */
public class ConfigurationWatcher {

	private final IResource fResource;
	private final IApplicationFeedbackChannel fFeedback;
	private final List fListeners = new ArrayList();
	/**
	 * Volatile lets getProperties see the newest set from any thread without a lock. Each reload
	 * replaces the whole object.
	 */
	private volatile IndexedProperties fProperties;
	private long fLastModified;
	private long fLength;

	public ConfigurationWatcher(IntervalHeartbeat heartbeat, IResource resource, IApplicationFeedbackChannel feedback) {
		this.fResource = resource;
		this.fFeedback = feedback;
		this.fProperties = new IndexedProperties();
		// The first read happens before the heartbeat behavior exists. A missing file reports 0
		// for both time and size, the initial values, so nothing is re-read until the file
		// appears.
		reload();
		heartbeat.addBehavior(new ITimestampedRunnable() {
			public void ITimestampedRunnable_execute(long nowInMillis) {
				checkForChange();
			}
		}, "Configuration Watcher", true, heartbeat.getMinimumPeriodInMillis(), true);
	}

	public IndexedProperties getProperties() {
		return fProperties;
	}

	public void addConfigurationListener(IConfigurationListener listener) {
		synchronized (fListeners) {
			fListeners.add(listener);
		}
		// Called outside the lock, so the listener may add or remove listeners. It may run at the
		// same time as a notification from checkForChange.
		listener.onChange(fProperties);
	}

	public void removeConfigurationListener(IConfigurationListener listener) {
		synchronized (fListeners) {
			fListeners.remove(listener);
		}
	}

	/** Re-reads a changed file and notifies the listeners; a failed read keeps the old properties. */
	synchronized void checkForChange() {
		File file = getFile();
		if (file.lastModified() == fLastModified && file.length() == fLength) {
			return;
		}
		if (!reload()) {
			return;
		}
		fFeedback.info("Configuration " + fResource.IResource_getLocation() + " changed; it was read again");
		List listeners;
		synchronized (fListeners) {
			// Listeners are called on a copy, outside the lock, so one may remove itself while
			// being notified.
			listeners = new ArrayList(fListeners);
		}
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			try {
				((IConfigurationListener) i.next()).onChange(fProperties);
			} catch (RuntimeException e) {
				fFeedback.error("Configuration listener failed: " + e);
			}
		}
	}

	private boolean reload() {
		File file = getFile();
		// Time and size are taken before the read. A write during the read therefore shows as a
		// change next time, and the file is read again.
		long lastModified = file.lastModified();
		long length = file.length();
		IndexedProperties properties = new IndexedProperties();
		try {
			properties.load(fResource);
		} catch (Exception e) {
			fFeedback.warn("Reading configuration " + fResource.IResource_getLocation() + " failed: " + e);
			return false;
		}
		fLastModified = lastModified;
		fLength = length;
		fProperties = properties;
		return true;
	}

	private File getFile() {
		return new File(fResource.IResource_getLocation());
	}
}
