/*
 * Builds three queue flavours over ConcurrentLinkedQueue: a blocking queue that any number of
 * threads may take from, a blocking queue for a single taker, and a plain non-blocking queue. In
 * both blocking kinds, take polls the backing queue and, when it is empty, records the calling
 * thread, parks it, then clears the record and polls again. Offer and put append the element and
 * then unpark a recorded thread, so the order is always enqueue first, wake second. An interrupted
 * taker gets null instead of an element.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

public class ConcurrentLinkedQueueFactory implements IConcurrentLinkedQueueFactory {

	@Override
	public IConcurrentBlockingQueue getConcurrentBlockingQueue() {
		return new IConcurrentBlockingQueue() {
			// Unbounded raw queue holding the elements; null offers are not accepted by
			// ConcurrentLinkedQueue.
			private final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();
			// Threads currently parked in take; a thread is listed only between registering and
			// waking.
			private final ConcurrentLinkedQueue<Thread> consumers = new ConcurrentLinkedQueue<Thread>();
			@Override
			public void offer(Object o) {
				backingQueue.offer(o);
				// Polling removes one waiter, so each offer wakes at most one thread even if
				// several are parked.
				Thread t = consumers.poll();
				if(t != null) {
					LockSupport.unpark(t);
				}
			}

			@Override
			public Object poll() {
				return backingQueue.poll();
			}

			@Override
			public void put(Object o) {
				// Same as offer: the backing queue is unbounded, so put never waits.
				backingQueue.offer(o);
				Thread t = consumers.poll();
				if(t != null) {
					LockSupport.unpark(t);
				}				
			}

			// Blocks until an element arrives or the thread is interrupted; each wait is capped at
			// one second, so a missed wakeup delays a consumer by at most that long.
			@Override
			public Object take() {
				Object o = null;
				while(o == null) {
					o = backingQueue.poll();
					if(o == null) {
						Thread t = Thread.currentThread();
						consumers.offer(t);
						LockSupport.parkNanos(1000000000);
						// Removal after waking covers both an unpark by offer, which already
						// dequeued the thread, and a timeout, which did not.
						consumers.remove(t);
						// Thread.interrupted clears the flag as it reads it, so the next take
						// parks normally instead of returning at once.
						if (Thread.interrupted())
						    return null;
					}
				}
				return o;
			}

			@Override
			public Object peek() {
				return backingQueue.peek();
			}
			
		};
	}

	@Override
	public IConcurrentBlockingQueue getConcurrentBlockingQueueSingleConsumer() {
		return new IConcurrentBlockingQueue() {
			private final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();
			// Holds at most one parked thread; a second concurrent taker would overwrite it and be
			// woken only by the park timeout.
			private AtomicReference<Thread> consumer = new AtomicReference<Thread>(null);
			@Override
			public void offer(Object o) {
				backingQueue.offer(o);
				// Reading without clearing means repeated offers may unpark the same thread more
				// than once, which only shortens its next park.
				Thread c = consumer.get();
				if(c != null) {
					LockSupport.unpark(c);
				}
			}

			@Override
			public Object poll() {
				return backingQueue.poll();
			}

			@Override
			public void put(Object o) {
				backingQueue.offer(o);
				Thread c = consumer.get();
				if(c != null) {
					LockSupport.unpark(c);
				}				
			}

			@Override
			public Object take() {
				Object o = null;
				while(o == null) {
					o = backingQueue.poll();
					if(o == null) {
						Thread t = Thread.currentThread();
						consumer.set(t);
						LockSupport.parkNanos(1000000000);
						// Cleared after waking so later offers stop unparking a thread that is no
						// longer waiting.
						consumer.set(null);
						if (Thread.interrupted())
						    return null;
					}
				}
				return o;
			}

			@Override
			public Object peek() {
				return backingQueue.peek();
			}
			
		};
	}


	@Override
	public IConcurrentQueue getConcurrentQueue() {
		// No waiter bookkeeping here: poll and peek return null immediately when the queue is
		// empty.
		return new IConcurrentQueue() {
			private final ConcurrentLinkedQueue backingQueue = new ConcurrentLinkedQueue();
			@Override
			public void offer(Object o) {
				backingQueue.offer(o);
			}

			@Override
			public Object poll() {
				return backingQueue.poll();
			}

			@Override
			public Object peek() {
				return backingQueue.peek();
			}
			
		};
	}

	public ConcurrentLinkedQueueFactory(IModuleFeedbackChannel feedback,
			IndexedProperties properties) {
		super();
	}

	public ConcurrentLinkedQueueFactory() {
		super();
	}

}
