package com.dorratra.util.task;

import java.util.LinkedList;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

/**
 * Executes the queued items one after another, in order, on its own daemon thread. Items queued
 * before {@link #start()} wait for it. An item that should no longer execute is told so instead.
 */
public class AsynchExecutionQueue implements IExecutionQueue {

	private final String fName;
	private final IModuleFeedbackChannel fFeedback;
	private final IThreadFactory fThreadFactory;
	/**
	 * Lock for fItems and fThread, and the monitor the worker waits on.
	 */
	private final LinkedList fItems = new LinkedList();
	private Thread fThread;

	/** @param unusedFlag every caller passes false; it has no effect */
	public AsynchExecutionQueue(String name, IModuleFeedbackChannel feedback, IStringLocalizer localizer, IThreadFactory threadFactory,
			boolean unusedFlag) {
		this.fName = name;
		this.fFeedback = feedback;
		this.fThreadFactory = threadFactory;
	}

	public void IExecutionQueue_addExecutableItem(IExecutableItem item) {
		synchronized (fItems) {
			fItems.addLast(item);
			// Wakes the worker if it is waiting on an empty queue.
			fItems.notifyAll();
		}
	}

	/** @throws TaskAlreadyStartedException when already started */
	public void start() {
		synchronized (fItems) {
			if (fThread != null) {
				throw new TaskAlreadyStartedException(fName);
			}
			Runnable loop = new Runnable() {
				public void run() {
					runLoop();
				}
			};
			// This method always makes the thread a daemon and starts it, whether or not it came
			// from the factory.
			fThread = fThreadFactory != null ? fThreadFactory.IThreadFactory_createNewThread(fName, loop) : new Thread(loop, fName);
			// Daemon, so a pending or running item does not keep the JVM alive.
			fThread.setDaemon(true);
			fThread.start();
		}
	}

	private void runLoop() {
		while (true) {
			IExecutableItem item;
			synchronized (fItems) {
				while (fItems.isEmpty()) {
					try {
						fItems.wait();
					} catch (InterruptedException e) {
						// An interrupt while idle ends the worker for good. Items added later
						// never run, and start() cannot restart it because fThread stays set.
						return;
					}
				}
				item = (IExecutableItem) fItems.removeFirst();
			}
			// Items run outside the lock, so adding items never waits on a running item.
			try {
				if (item.IExecutableItem_shouldStillExecute()) {
					item.IExecutableItem_execute();
				} else {
					item.IExecutableItem_executionAborted();
				}
			} catch (Throwable t) {
				if (fFeedback != null) {
					fFeedback.error("Execution queue " + fName + ": item failed: " + t);
				}
			}
		}
	}
}
