/*
 * Per-thread state shared by the steps of a trace. It holds the transaction's collect and
 * auto-tracing status, its start element, filters still being decided and tail filters, a stall
 * point, errors seen, frontend and backend boundaries, and a key-value cache. It also holds the
 * InvocationData objects that want cross-process correlation notices, servlet support and the
 * thread's Runnable.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Object associated to a thread to communicate in the trace
 */
public interface ITransactionCache 
{


	public List getTransactionInstanceList();
	public boolean isTransactionAborted();
    public Object putInCache(Object key, Object value);
    public Object getFromCache(Object key);
    
    // hang on to the "upper level" status of this transaction
    public TransactionCollectStatus getTransactionCollectionStatus();
    public void setTransactionCollectStatus(TransactionCollectStatus status);

    public ITransactionElement getStartTransactionElement();
    public void setStartTransactionElement(ITransactionElement transactionElement);
    
    /**
     * The pending filter entries and their status objects come in as two arrays through one
     * setter, so both should be read as a pair.
     */
    public Map.Entry[] getPendingFilterArray();
    public Object[] getPendingFilterStatusArray();
    public void setPendingFilterArray(Map.Entry[] statusList, Object[] nodeList);
    
    public ITransactionTraceFilter[] getfTailFilterArray();
    public void setfTailFilterArray(ITransactionTraceFilter[] tailFilterArray);
    
    public IStallPoint getStallPoint();
    
    public int getThreadHashCode();
    public HashSet getErrorsSeenInThisTxn();
    /**
     * A boundary set here has a matching unset call with the same name, which keeps getFrontend
     * and getBackend in step with the current call stack.
     */
    public void setFrontBoundary(String proba);
    public String getFrontend();
    public String getBackend();
    public void setEndBoundary(String key);
	public void incrementErrorMetric();
	public void unsetFrontBoundary(String frontend);
	public void unsetEndBoundary(String backend);

	public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal();
	/**
	 * Tells the stack elements added through addStackElementForNotificationOnCrossCorrelation
	 * about a new correlation id.
	 */
	public void notifyStackElementOfNewCrossCorrelation(Object correlationId);
	public boolean isCorrelationIdWasInvoked();
	public void addStackElementForNotificationOnCrossCorrelation(InvocationData stackElement);

	public void setServletSupport(InvocationData.ServletSupportClass servletSupportClass);
	public InvocationData.ServletSupportClass getServletSupport();
	public AutoTracingCollectStatus getAutoTracingCollectStatus();
	public void setThread(Runnable thread);
	public Runnable getThread();
	public void setAutoTracingCollectStatus(AutoTracingCollectStatus res_status);

}
