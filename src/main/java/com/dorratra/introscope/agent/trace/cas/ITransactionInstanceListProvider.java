package com.dorratra.introscope.agent.trace.cas;

/**
 * Decides whether a recorded transaction instance is still valid for harvesting.
 */
public interface ITransactionInstanceListProvider
{
	/**
	 * False leaves the instance out of harvesting.
	 */
	public boolean validateTransaction(ITransactionInstance instance);
}
