package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Gives the transaction cache and top of stack of the calling thread.
 */
public interface ITransactionCacheProvider
{
	/**
	 * Both the cache and the top of stack belong to the calling thread.
	 */
	public ITransactionCache getCurrentCache();
	public IStackElement getTopOfStack();
}
