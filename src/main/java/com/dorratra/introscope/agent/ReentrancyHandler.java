package com.dorratra.introscope.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Lets each thread into a guarded section once at a time; a nested entry on the same thread is refused. */
public class ReentrancyHandler {
	private final Map fThreadsInside = new ConcurrentHashMap();

	/** True, and marks the thread as inside, when the thread is not inside yet. */
	public boolean allowsEntry(Thread thread) {
		// put returns the previous mark. A non-null result means the thread is already inside, and
		// the outer mark stays.
		return fThreadsInside.put(thread, Boolean.TRUE) == null;
	}

	/**
	 * Only a caller that got true from allowsEntry should call this. A refused nested caller would
	 * clear the outer entry's mark.
	 */
	public void leave(Thread thread) {
		fThreadsInside.remove(thread);
	}
}
