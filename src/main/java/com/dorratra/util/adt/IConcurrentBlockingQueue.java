package com.dorratra.util.adt;

/** Queue whose take() waits for an element. */
public interface IConcurrentBlockingQueue {
	public void offer(Object o);
	public Object poll();
	public void put(Object o);
	public Object take();
	public Object peek();
}
