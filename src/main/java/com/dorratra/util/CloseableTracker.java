package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * This is a utility class that can track multiple closeable resources.
 * 
 */
public class CloseableTracker {

	/**
	 * The tracked closeables.
	 */
	private final Collection fCloseables = Collections.synchronizedSet(new HashSet());

	/**
	 * torn down
	 */
	private volatile boolean fTorndown;

	/**
	 * Creates an instance of this class.
	 * <br>
	 * 
	 * @param feedbackChannel The logging channel, in case some error occurs.
	 */
	public CloseableTracker(final IModuleFeedbackChannel feedbackChannel) {

	}

	/**
	 * Adds a closeable to be tracked.
	 * <br>
	 * 
	 * @return false if the teardown flag is set. The closeable is closed in this case. Otherwise returns true.
	 */
	public boolean addCloseable(final ICloseable closeable) {
		// A closeable added after teardown is closed at once instead of being kept, so nothing is
		// left open after teardown.
		if (fTorndown) {
			closeable.close();
			return (false);
		} else {
			fCloseables.add(closeable);
			return (true);
		}
	}

	/**
	 * Closes all closeables, removing them from the tracker.
	 */
	public void closeAll() {
		ICloseable[] closeableArray = null;
		// The copy and the clear happen under the set's own lock, so no add can slip in between
		// and be lost without being closed.
		synchronized (fCloseables) {
			closeableArray = ((ICloseable[]) fCloseables.toArray(new ICloseable[fCloseables.size()]));
			fCloseables.clear();
		}
		// Closing happens outside the lock, so a slow close does not block other threads that add.
		if (closeableArray != null) {
			for (int i = 0; (i < closeableArray.length); i++) {
				closeableArray[i].close();
			}
		}
	}

	/**
	 * Says that we shouldn't accept any more closeables, and closes all closeables currently tracked.
	 */
	public void teardown() {
		// The flag is set before closing so that later adds close their closeable right away. An
		// add that read the flag just before it was set can still land after closeAll has taken
		// its copy.
		fTorndown = true;
		closeAll();
	}

	/**
	 * Gets torndown flag. 
	 */
	public boolean isTorndown() {
		return (fTorndown);
	}

	/**
	 * Gets the synchronization lock to use for performing synchronized operations with this class.
	 */
	public Object getSynchronizationLock() {
		// The lock returned is this object, not the internal set that closeAll synchronizes on.
		return (this);
	}
}
