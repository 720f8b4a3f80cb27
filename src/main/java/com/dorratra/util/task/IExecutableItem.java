package com.dorratra.util.task;

/** An item executed by an execution queue. */
public interface IExecutableItem {
	/**
	 * Asked just before running. False makes the queue call executionAborted instead of execute.
	 */
	public boolean IExecutableItem_shouldStillExecute();

	public void IExecutableItem_execute();

	public void IExecutableItem_executionAborted();
}
