/*
 * A single shared instance caches the answer from the first call, so later calls skip the
 * reflective lookup.
 */
package com.dorratra.introscope.extension;

/** Tells whether the agent runs inside a running Eclipse/OSGi platform (looked up reflectively). */
public class PlatformCheckUtil {
	private static final PlatformCheckUtil sInstance = new PlatformCheckUtil();

	private Boolean fIsOsgi;

	public static PlatformCheckUtil getInstance() {
		return sInstance;
	}

	public synchronized boolean isOsgiEnvironment() {
		// Null means not yet checked. Any Throwable, including an absent class, counts as not
		// running, and that answer is cached as well.
		if (fIsOsgi == null) {
			boolean running = false;
			try {
				Class platform = Class.forName("org.eclipse.core.runtime.Platform");
				running = Boolean.TRUE.equals(platform.getMethod("isRunning").invoke(null));
			} catch (Throwable t) {
				running = false;
			}
			fIsOsgi = Boolean.valueOf(running);
		}
		return fIsOsgi.booleanValue();
	}
}
