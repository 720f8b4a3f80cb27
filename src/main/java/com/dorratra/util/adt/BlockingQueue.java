package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

/**
 * FIFO queue with a size limit: enqueue refuses an element while the queue is full, and a dequeue
 * waits for an element up to a timeout.
 */
public class BlockingQueue {
	private final String fName;
	private final IModuleFeedbackChannel fFeedback;
	private final LinkedList fQueue = new LinkedList();
	private int fLimit = Integer.MAX_VALUE;
	private boolean fLogDrops;
	/**
	 * True while enqueue refuses elements. It lets the warning be logged once when refusing
	 * starts, not once for every dropped element.
	 */
	private boolean fDropping;

	public BlockingQueue(String name, IModuleFeedbackChannel feedback) {
		fName = name;
		fFeedback = feedback;
	}

	/**
	 * A lower limit removes no elements. Enqueue refuses until the queue falls below the new
	 * limit.
	 */
	public synchronized void setLimit(int limit) {
		fLimit = limit;
	}

	/**
	 * Only the feature named "...log.drops" is known: a value above 0 logs a warning when the
	 * queue starts refusing elements.
	 */
	public synchronized void setDebuggingFeature(String feature, Object argument, int value) {
		if (feature != null && feature.endsWith(".log.drops")) {
			fLogDrops = value > 0;
		}
	}

	/** Returns false, dropping the element, when the queue already holds its limit. */
	public synchronized boolean enqueue(Object o) {
		if (fQueue.size() >= fLimit) {
			if (fLogDrops && !fDropping && fFeedback != null) {
				fFeedback.warn(fName + ": queue is full (" + fLimit + " elements); dropping new elements");
			}
			fDropping = true;
			return false;
		}
		// An accepted element ends the dropping run, so the next time the queue fills it logs a
		// warning again.
		fDropping = false;
		fQueue.addLast(o);
		// Wakes threads waiting in interruptableDequeue.
		notifyAll();
		return true;
	}

	/**
	 * Takes the oldest element, waiting at most timeoutMillis for one to arrive.
	 * 
	 * @throws TimeoutException when no element arrived in time (never returns null for that)
	 * @throws InterruptedException when the waiting thread is interrupted
	 */
	public synchronized Object interruptableDequeue(long timeoutMillis) throws InterruptedException, TimeoutException {
		// A fixed deadline makes any wakeup that finds no element, spurious or not, wait only for
		// the time that is left.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (fQueue.isEmpty()) {
			long wait = deadline - System.currentTimeMillis();
			// This test also keeps wait(0), which waits without a limit, from being called. A
			// timeout of 0 or less throws at once on an empty queue.
			if (wait <= 0) {
				throw new TimeoutException(fName + ": no element within " + timeoutMillis + " ms");
			}
			wait(wait);
		}
		return fQueue.removeFirst();
	}

	public synchronized void removeAllElements() {
		fQueue.clear();
	}
}
