/*
 * Keeps one shared ISharedElement that updaters fill and readers drain. An update takes a queued
 * element, or a fresh one from the instancer, applies the updater to it, then merges any other
 * queued elements into it before requeuing it and publishing it as the shared value. Reads hand
 * back the shared value and replace it with a fresh instance.
 */
package com.dorratra.introscope.agent.trace.cas;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class ListSharedDataStructure implements IRepository {

	/**
	 * Supplies the fresh elements used when the queue is empty and whenever the shared value is
	 * reset.
	 */
	private final ISharedElement kInstancer;

	private volatile boolean fShutOff = false;

	public ListSharedDataStructure(ISharedElement instance) {
		this.kInstancer = instance;
		reset();
	}

	public ListSharedDataStructure() {
		this(null);
	}

	private final ConcurrentLinkedQueue offeredUpdates = new ConcurrentLinkedQueue();

	private final AtomicReference sharedValue = new AtomicReference();

	// merges all pending updates into the offered element, then queues and publishes it
	public void offer(ISharedElement offered) {
		// Draining and merging every queued element first lets the element added back carry all
		// earlier queued updates.
		while (true) {
			ISharedElement other = (ISharedElement) offeredUpdates.poll();
			if (other == null) {
				break;
			}
			offered.merge(other);
		}
		offeredUpdates.add(offered);
		sharedValue.set(offered);
	}

	public String toString() {
		return Thread.currentThread().getName() + " value = " + sharedValue.get();
	}

	public ISharedElement get() {
		// Reuses a queued element, which already holds merged updates, instead of starting from an
		// empty one.
		ISharedElement result = (ISharedElement) offeredUpdates.poll();
		if (result == null) {
			return kInstancer.getSharedElementInstance();
		}
		return result;
	}

	public ISharedElement read(ISharedElement result) {
		// getAndSet takes the current value and installs a fresh instance in one atomic step.
		ISharedElement current = (ISharedElement) sharedValue.getAndSet(kInstancer.getSharedElementInstance());
		result.merge(current);
		return result;
	}

	public ISharedElement read() {
		ISharedElement result = (ISharedElement) sharedValue.get();
		reset();
		return result;
	}

	public void reset() {
		sharedValue.set(kInstancer.getSharedElementInstance());
	}

	public void update(IUpdater updater, long value, long startTime, int hashcode) {
		ISharedElement element = get();
		updater.update(element, value, startTime);
		offer(element);
	}

	public boolean hasNotChanged() {
		return false;
	}

	public void update(IUpdater updater, long value, long endTime, long duration) {
		// Passes the end time in the start-time position and does not use the duration.
		update(updater, value, endTime, (int) 0);
	}

	public ISharedElement read(IRepositorySustainabilityCallback callback) {
		return read();
	}

	public boolean shouldBeHarvested() {
		return true;
	}

	public void cleanup(boolean wasMarkedAsDead) {
		// A dead repository only drops its queued elements; otherwise only the shared value is
		// reset, and queued elements stay for reuse.
		if (wasMarkedAsDead) {
			offeredUpdates.clear();
		} else {
			reset();
		}
	}

	public void setShutOff(boolean b) {
		this.fShutOff = b;
	}

	public boolean isShutOff() {
		return fShutOff;
	}
}
