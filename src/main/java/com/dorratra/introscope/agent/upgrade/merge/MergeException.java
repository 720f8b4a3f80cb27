package com.dorratra.introscope.agent.upgrade.merge;

/** The configuration merge of an agent upgrade failed. */
public class MergeException extends Exception {
	private static final long serialVersionUID = 1L;

	public MergeException(String message) {
		super(message);
	}

	/**
	 * Keeps the IOException that stopped the merge as the cause.
	 */
	public MergeException(String message, Throwable cause) {
		super(message, cause);
	}
}
