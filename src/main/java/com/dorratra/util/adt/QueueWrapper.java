package com.dorratra.util.adt;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Bounded concurrent queue: offering to a full queue drops its oldest element. */
public class QueueWrapper {
	private final ConcurrentLinkedQueue fQueue = new ConcurrentLinkedQueue();
	private final AtomicInteger fSize = new AtomicInteger(0);
	private final int fMaxSize;

	public QueueWrapper(int maxSize) {
		fMaxSize = maxSize;
	}

	public void offer(Object o) {
		// Drops the oldest elements until the queue is below the limit, and stops if the queue is
		// empty. With a maximum of 0 or less, each offer leaves only the new element.
		while (fSize.get() >= fMaxSize && fQueue.poll() != null) {
			fSize.decrementAndGet();
		}
		fQueue.offer(o);
		fSize.incrementAndGet();
	}

	public Iterator iterator() {
		return fQueue.iterator();
	}

	/** Removes the element last returned by an iterator of this queue. */
	public void removeCurrentInIterator(Iterator i) {
		i.remove();
		// The size is counted apart from the queue, so removals must go through here to stay
		// counted.
		fSize.decrementAndGet();
	}

	public int size() {
		return fSize.get();
	}
}
