/*
 * Makes threads through an optional delegate, or a plain Thread when it is null, and renames each
 * with a counter.
 */
package com.dorratra.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

/** Creates threads through another factory and names them "name-1", "name-2", ... */
public class IncrementingNameThreadFactoryOLD implements ThreadFactory {

	private final String fName;
	private final ThreadFactory fDelegate;
	private int fCount;

	public IncrementingNameThreadFactoryOLD(String name, ThreadFactory delegate) {
		this.fName = name;
		this.fDelegate = delegate;
	}

	public Thread newThread(Runnable command) {
		Thread result = fDelegate != null ? fDelegate.newThread(command) : new Thread(command);
		// The counter is bumped under the lock so concurrent calls get distinct numbers.
		synchronized (this) {
			result.setName(fName + "-" + (++fCount));
		}
		return result;
	}
}
