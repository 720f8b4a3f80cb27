/*
 * Like IConcurrentBlockingQueue without put and take, so no call waits.
 */
package com.dorratra.util.adt;

/** Non-blocking concurrent queue. */
public interface IConcurrentQueue {
	public void offer(Object o);
	public Object poll();
	public Object peek();
}
