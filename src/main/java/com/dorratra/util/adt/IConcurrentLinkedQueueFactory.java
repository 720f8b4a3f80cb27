/*
 * Creates blocking queues, in a general and a single-consumer form, and non-blocking concurrent
 * queues.
 */
package com.dorratra.util.adt;

/** Creates concurrent queues. */
public interface IConcurrentLinkedQueueFactory {
	public IConcurrentBlockingQueue getConcurrentBlockingQueue();
	public IConcurrentBlockingQueue getConcurrentBlockingQueueSingleConsumer();
	public IConcurrentQueue getConcurrentQueue();
}
