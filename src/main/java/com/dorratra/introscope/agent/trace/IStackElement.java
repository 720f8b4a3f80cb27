package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This interface represents a stack element that can appear at the beginning or 
 * end of a transaction. The enclosing transaction includes the stack element and
 * all elements under it, until the next stack element occurs on the current mainstack. 
 * <br><br>
 * Rules defining start of a transaction: <br>
 * A stack element may define the start of a transaction if: <br>
 * the "isBackendsBoundary" flag is false, or, <br>
 * the "isBackendBoundary" flag is true, and at least one existing ancestor stack 
 * element has an enabled frontend. <br> 
 */

public interface IStackElement
{

	/**
	 * Returns null at the root of the stack.
	 */
	public abstract IStackElement getParent();

	public abstract ITransactionElement getCursor();

	public abstract void setCursor(ITransactionElement cursor);

	public abstract boolean hasInvocationThrownException();

	public abstract Runnable getMyThread();

	public abstract long getWallClockElapsedTime();

	public abstract long getWallClockStartTime();

	public abstract void setStalled();

	public abstract boolean isStalled();

	public abstract void unsetStalled();

	/**
	 * The start cursors pair up one to one with the start instance positions, so index ranges over
	 * both lists.
	 */
	public abstract int getStartCursorsCount();

	public abstract ITransactionElement getStartCursorAt(int index);

	public abstract Iterator getStartCursorsIterator();

	/**
	 * A per-element attribute map; put returns the previous value for the key, in the manner of
	 * Map.put.
	 */
	public abstract Object get(String key);

	public abstract Object put(String key, Object val);

	public abstract String getComponentName();

	public long getWallClockFinishTime();

	/**
	 * Add parameter callbacks to the stackelement. If any exists, this will
	 * entail instantiating the hashmap data member in this instance of tracestackelement.
	 */
	public abstract void addParameterCallbacks(Map parameterCallbacks);

	/**
	 * Return a canonical (possibly null) map of parameterCallbacks. Note that this will always
	 * return an empty map rather than null if a map is required for this stack element.
	 * 
	 * @return Map a Map of parametercallbacks keyed by integer parameter position with values
	 * being IInvocationParameterCallback objects.
	 */
	public abstract Map getParameterCallbacks(Map requestedCallbacks);

	/**
	 * Adds a single callback, where addParameterCallbacks adds a whole map at once.
	 */
	public abstract void setParameterCallback(IInvocationDataParameterCallback cb);
	
	/**
	 * When the stack element is judged by the CAS as a boundary, mark it so.
	 */
	public abstract void markStartTransaction();

	/**
	 * The lastFrontendCursor will be non -null only if the CAS has already evaluated the stackelement
	 * to be the first backend element to the transaction (marking it with non-null "startTransaction" pointer) \
	 * and has found a front-end within the extant stack. Otherwise, returns false.
	 * @return lastFrontendCursor instanceof ITransactionElement;
	 */
	public abstract boolean hasFrontBoundary();

	/**
	 * The lastFrontend may become "null" if front-end is was not immediately adjacent to the marked
	 * start to the transaction. Need to keep track of this rather than a flag!
	 * @return ITransactionElement
	 */
	public abstract ITransactionElement getLastFrontendCursor();

	public abstract ITransactionElement getStartTransactionElement();

	public abstract void setStartTransactionElement(ITransactionElement startCursor);

	public abstract void setLastFrontendCursor(ITransactionElement lastFrontendCursor);

	/**
	 * In general the CAS will take on the obligation of knowing whether any given stack element is a member of one or more non-intersecting
	 * transaction childElements at the conclusion of a given transaction. So whereas this method can be used to save implicit transactions <br>
	 * in the case of an immediate transaction which is known to be unambiguous when transaction ends occurs, the CAS will have to, <br>
	 * upon transactionEndOccurrence, compare the root childElements array of the end transaction element with the startCursorsList <br>
	 * to determine if same element exists. Note that the cursors.size is the same as the instances size.
	 * 
	 * @param instance
	 */
	public abstract void setStartInstancePositionAt(int index, int instance);

	/**
	 * Reads the value stored by setStartInstancePositionAt; the index must lie within the start
	 * cursors count.
	 */
	public abstract int getStartInstancePositionAt(int index);

	public abstract List getTransactionInstanceList();

    /**
     * The abort state is held in the TransactionCollectStatus set below.
     */
    public abstract boolean isTransactionAborted();

    public abstract void setTransactionCollectStatus(TransactionCollectStatus status);
    
    public abstract TransactionCollectStatus getTransactionCollectionStatus();

    public abstract IStallPoint getStallPoint();	
        
	/**
	 * Add a sub-transaction itemized by the cursor that will be subsequently matched to the global socket table.  In
	 * most cases this collection will have only one element.
	 */
    public abstract void addAppMapSocketCursor(ITransactionElement cursor);
    
    /**
     * The iterator is primarily for lazy loading of the last client socket cursor exiting the outermost native socket write method invocation. 
     */
    public abstract Iterator getAppMapSocketCursors();
    
    
    /**
     * The argument is typed as Object, so implementations must check its type themselves.
     */
    public void notifyStackElementOfNewCrossCorrelation(Object obj);
    
    public void setFinished(boolean b);
    
    public boolean isFinished();
}
