package com.dorratra.util.task;

/** Queue of items executed in order, off the caller's thread. */
public interface IExecutionQueue {
	/**
	 * Returns before the item runs. Items run in the order added.
	 */
	public void IExecutionQueue_addExecutableItem(IExecutableItem item);
}
