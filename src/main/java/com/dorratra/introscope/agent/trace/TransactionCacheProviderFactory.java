/*
 * Hands out one TransactionCacheProvider, created when the class is initialized and shared by
 * every factory instance and caller. The external thread id operations have no effect and report
 * none in use, answering false, zero or null.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;

public class TransactionCacheProviderFactory implements ITransactionCacheProviderFactory {
	private static final ITransactionCacheProvider kTransactionCacheProvider = new TransactionCacheProvider();

	public ITransactionCacheProvider getProvider() {
		return kTransactionCacheProvider;
	}
	
	public void setUseExternalThreadId()
	{
		// do nothing
	}

	public boolean setExternalThreadId(String threadId, Object connectorKey, boolean createIfNecessary)
	{
		// Returns false whatever the arguments, even when createIfNecessary is true.
		return false;		
	}

	public void invalidateThreadsFromConnection(Object connectorKey)
	{
		// do nothing
	}
	
	public int getExternalThreadCount()
	{
		return 0;
	}

	public boolean isUseExternalThreadId()
	{
		return false;
	}

	public Object getExternalThreadLocalObject(int threadIndex, IThreadLocalObjectFactory threadLocalObjectFactory)
	{
		return null;
	}

	public void clearExternalThread()
	{
	}	
}
