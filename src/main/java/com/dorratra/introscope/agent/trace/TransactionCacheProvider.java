/*
 * Gives each thread its own transaction cache through a ThreadLocal whose initial value is a
 * MyTransactionCache. That cache holds no transaction data: its getters return null, false or
 * zero, its setters and update methods do nothing, and isTransactionAborted reports true. The only
 * state it keeps is one InvocationData.InvocationDataThreadLocal created with each cache instance.
 * getTopOfStack always returns null.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the ITransactionCacheProvider providing the current Transaction Cache.
 * 
 */
public class TransactionCacheProvider implements ITransactionCacheProvider {
	/**
	 * Every query answers with null, false or zero except isTransactionAborted, and every setter
	 * discards its argument, so nothing written here can be read back.
	 */
	private static class MyTransactionCache implements ITransactionCache {

		public List getTransactionInstanceList() {
			return null;
		}

		public boolean isTransactionAborted() {
			// Always true; this is the only query in the class that does not return null, false or
			// zero.
			return true;
		}

		public Object putInCache(Object key, Object value) {
			return null;
		}

		public Object getFromCache(Object key) {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.dorratra.introscope.agent.trace.cas.ITransactionCache#getTransactionCollectionStatus()
		 */
		public TransactionCollectStatus getTransactionCollectionStatus()
		{
			return null;
		}

		public void setTransactionCollectStatus(TransactionCollectStatus tcs)
		{
		}

		public ITransactionElement getStartTransactionElement()
		{
			return null;
		}

		public void setStartTransactionElement(ITransactionElement element)
		{
		}

		public Map.Entry[] getfPendingFilterArray()
		{
			return null;
		}

		public void setfPendingFilterArray(Map.Entry[] fPendingFilterArray)
		{
		}

		public ITransactionTraceFilter[] getfTailFilterArray()
		{
			return null;
		}

		public void setfTailFilterArray(ITransactionTraceFilter[] fTailFilterArray)
		{
		}

		public IStallPoint getStallPoint()
		{
			return null;
		}

		public int getThreadHashCode()
		{
			// Zero no matter which thread owns the cache.
			return 0;
		}

		public HashSet getErrorsSeenInThisTxn()
		{
			return null;
		}

		public void setFrontBoundary(String frontend)
		{
		}

		public String getFrontend()
		{
			return null;
		}

		public String getBackend()
		{
			return null;
		}

		public void setEndBoundary(String backend)
		{
		}

		public void incrementErrorMetric()
		{
			
		}

		public void unsetFrontBoundary(String frontend)
		{
		}

		public void unsetEndBoundary(String backend)
		{
			
		}
		

		/**
		 * The one real field; it is created once per cache, so through the ThreadLocal below each
		 * thread gets its own instance.
		 */
		private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();
		public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal()
		{
			return fInvocationDataThreadLocal;
		}

		public void setServletSupport(InvocationData.ServletSupportClass servletSupport)
		{
		}

		public InvocationData.ServletSupportClass getServletSupport()
		{
			return null;
		}

		public Map.Entry[] getPendingFilterArray()
		{
			return null;
		}

		public Object[] getPendingFilterStatusArray()
		{
			return null;
		}

		public void setPendingFilterArray(Map.Entry[] pendingFilterArray, Object[] pendingFilterStatusArray)
		{
			
		}

		public void notifyStackElementOfNewCrossCorrelation(Object newCorrelationValue)
		{
		}

		public void addStackElementForNotificationOnCrossCorrelation(InvocationData parentData)
		{
		}

		public boolean isCorrelationIdWasInvoked()
		{
			return false;
		}

		public AutoTracingCollectStatus getAutoTracingCollectStatus()
		{
			return null;
		}

		public void setAutoTracingCollectStatus(AutoTracingCollectStatus aTCS)
		{
		}

		public void setThread(Runnable t)
		{
		}

		public Runnable getThread()
		{
			return null;
		}
	}

	/**
	 * initialValue runs on a thread's first get, so each thread lazily receives its own cache and
	 * keeps it until the value is removed for that thread.
	 */
	static final ThreadLocal stack = new ThreadLocal() {
		public Object initialValue() {
			return new MyTransactionCache();
		}
		
	};

	/**
	 * (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider#getCurrentCache()
	 */
	public ITransactionCache getCurrentCache() {
		// The cast holds because initialValue only ever creates MyTransactionCache objects.
		return (ITransactionCache) stack.get();
	}
	
	/**
	 * No stack of elements is kept, so there is never a top to return.
	 */
	public IStackElement getTopOfStack()
	{
		return null;
	}
}
