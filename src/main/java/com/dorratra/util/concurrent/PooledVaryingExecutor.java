package com.dorratra.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

/**
 * Pool of worker threads taking their tasks from the given queue; the number of threads varies
 * between the minimum and maximum pool size.
 */
public class PooledVaryingExecutor extends PooledExecutor {

	private final String fName;

	public PooledVaryingExecutor(String name, Channel queue, int minimumPoolSize, int maximumPoolSize) {
		// The super constructor takes only the maximum, so the minimum is set afterwards.
		super(queue, maximumPoolSize);
		this.fName = name;
		setMinimumPoolSize(minimumPoolSize);
	}

	public String toString() {
		// The pool's name is its text form.
		return fName;
	}
}
