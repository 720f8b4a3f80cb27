package com.dorratra.introscope.agent.trace;

/**
 * Callback run before a harvest reads min and max values.
 */
public interface ICallbackOnStartHarvestTransaction {
	/*
	 * Called when harvesting of the min/max values from the underlying
	 * data object is about to begin.
	 */
	public void prepareOnStartHarvestTransaction();
	
	/**
	 * Tells the implementer whether to cache values.
	 */
	public void shouldCache(boolean doCache);
}
