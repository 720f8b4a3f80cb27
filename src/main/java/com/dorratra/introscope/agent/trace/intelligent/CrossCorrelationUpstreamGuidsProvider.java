package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationListParameterProvider;

import java.util.List;

/**
 * Callback class for cross correlation, which returns the List of 
 * Upstream GUIDs held by the transaction cache.
 * 
 * 
 */



public class CrossCorrelationUpstreamGuidsProvider implements CrossCorrelationListParameterProvider 
{

	private static	CrossCorrelationUpstreamGuidsProvider theInstance;
	private
	HighPerformanceTransactionCache cache;

	
	
	public CrossCorrelationUpstreamGuidsProvider(HighPerformanceTransactionCache cache)
	{
		this.cache = cache;
	}


	/**
	 * The argument is ignored; the list comes from the cache given at construction.
	 */
	public List getParam(String ignored)
	{
		return cache.getUpstreamGuids();
	}

	/**
	 * Holds one shared instance; getInstance returns null until this is called.
	 */
	public static void setInstance(CrossCorrelationUpstreamGuidsProvider inst)
	{
		theInstance = inst;
		
	}

	public static
	CrossCorrelationUpstreamGuidsProvider
	getInstance()
	{
		return theInstance;
	}
	
}
