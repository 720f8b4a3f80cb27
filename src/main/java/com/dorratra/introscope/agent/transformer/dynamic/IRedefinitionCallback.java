package com.dorratra.introscope.agent.transformer.dynamic;

/**
 * Told when an asynchronous redefinition run ends.
 */
public interface IRedefinitionCallback {

	/**
	 * Called when a run ends; success is false when it failed.
	 */
	void executeOnComplete(boolean success);
}
