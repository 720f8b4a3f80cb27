package com.dorratra.util.task;

/** Executable item that always executes and ignores an abort. */
public abstract class ASimpleExecutableItem implements IExecutableItem {
	public boolean IExecutableItem_shouldStillExecute() {
		return true;
	}

	/**
	 * AsynchExecutionQueue calls this only when shouldStillExecute is false, so it never calls it
	 * here.
	 */
	public void IExecutableItem_executionAborted() {
	}
}
