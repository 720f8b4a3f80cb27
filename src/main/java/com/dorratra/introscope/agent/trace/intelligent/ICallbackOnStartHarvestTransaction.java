package com.dorratra.introscope.agent.trace.intelligent;

//Callback invoked to prepare for the start of a transaction harvest.

public interface ICallbackOnStartHarvestTransaction
{

	/**
	 * Called before a transaction harvest starts.
	 */
	public void prepareOnStartHarvestTransaction();
	
}
