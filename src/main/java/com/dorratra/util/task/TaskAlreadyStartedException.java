package com.dorratra.util.task;

/** Thrown when a task is started a second time. */
public class TaskAlreadyStartedException extends RuntimeException {
	/**
	 * AsynchExecutionQueue passes its queue name as the message.
	 */
	public TaskAlreadyStartedException(String message) {
		super(message);
	}
}
