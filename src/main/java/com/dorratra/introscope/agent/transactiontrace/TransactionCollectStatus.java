package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The TransactionCollectStatus class is used to manage the status of a transaction that is being collected.
 */

public class TransactionCollectStatus
{
    
    //Each instance of Transaction is already associated with its own correlation object(cache)
    public SharedCrossProcessData cache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();

    /**
     * Replaced by getParameters when the parameter callbacks return a different map.
     */
    public Map filterParameters = new HashMap();

    public boolean stopTracingFlag = false;

    public boolean stopCheckingFlag = false;
    
    public boolean startedTrackingOnStartTransaction = false;

    //sticky flag set once it has been decided that this transaction is to be traced
    public boolean doTraceFlag = false;

    public int headComponentCount;
    
    /**
     * This is used to indicate a sampled transaction. A transaction is SAMPLED if important performance related values
     * (CPU, invocation count, etc.) are to be transferred to a listener.
     */
    boolean isSampled = false;

    public boolean fTriggerHeadFilterPass;

    public boolean getStopTracingFlag()
    {
        return stopTracingFlag;
    }
    
    public boolean getStopCheckingFlag()
    {
        return stopCheckingFlag;
    }

    public boolean getStartedTrackingOnStartTransaction()
    {
        return startedTrackingOnStartTransaction;
    }
    
    public boolean getDoTraceFlag()
    {
        return doTraceFlag;
    }
    
    public void setDoTraceFlag(boolean doTraceFlag)
    {
        this.doTraceFlag = doTraceFlag;
    }
    
    public int getHeadComponentCount()
    {
        return headComponentCount;
    }
    
    public void incrementHeadComponentCount()
    {
        headComponentCount+=1;
    }

    public void setStopTracingFlag(boolean state)
    {
        stopTracingFlag = state;
    }
    
    public void setStopCheckingFlag(boolean state)
    {
        stopCheckingFlag = state;
    }

    public void setStartedTrakingOnStartTransaction()
    {
        startedTrackingOnStartTransaction = true;
    }
    
    public Map getFilterParameters()
    {
        return (filterParameters);
    }

    public boolean isSampled()
    {
        return (isSampled);
    }
    

    public void setSampled(boolean isSampled)
    {
        this.isSampled = isSampled;
    }
    
    
    public Map getParameters(IStackElement data)
    {
        Map parameters = getFilterParameters();
        // Callbacks may return a new map. It is stored so later calls build on it.
        Map newParameters = data.getParameterCallbacks(parameters);
        if (newParameters != parameters)
        {
            filterParameters = newParameters;
        }
        return newParameters;
    }

    /**
     * Filters still pending for this transaction, with their status.
     */
    private Map.Entry[] pendingFilters = null;
    private Object[] pendingFilterStatus = null;
    private static final Map.Entry[] kEmptyEntryArray = new Map.Entry[0];
    private int pendingFilterCount = 0;

    /**
     * Filters for which the tail check must still be conducted
     */
    private ITransactionTraceFilter[] pendingTailFilters = null;
    private int pendingTailFilterCount = 0;
    
    /**
     * The transaction cache on which the filter arrays are kept for reuse.
     */
    ITransactionCache transactionCache = null;

    /**
     * No bounds or null check. addPendingFilters must have sized pendingTailFilters first, and the
     * array holds at most as many entries as there were pending filters.
     */
    public void addFilterForTailCheck(ITransactionTraceFilter filter)
    {
        pendingTailFilters[pendingTailFilterCount++] = filter;
    }

    public void addFilterForTailCheckIfMissing(ITransactionTraceFilter filter)
    {
        // Duplicates are detected by identity, not equals.
        for(int i = 0; i < pendingTailFilterCount; i++)
        {
            if (pendingTailFilters[i] == filter)
                return;
        }
        pendingTailFilters[pendingTailFilterCount++] = filter;
    }
    
    public ITransactionTraceFilter[] getFiltersForTailCheck()
    {
        return pendingTailFilters;
    }
    
    public boolean anyPendingTailFilters()
    {
        if (pendingTailFilterCount != 0)
        {
            return true;
        }
        return false;
    }
    
    public void addPendingFilters(Collection filterEntries)
    {
        // With an empty collection the count becomes 0 but the previous arrays and the tail filter
        // count are left as they were.
        pendingFilterCount = filterEntries.size();
        if (pendingFilterCount == 0)
            return;
            
        Map.Entry[] oldPendingFilterArray = null;
        Object[] oldPendingFilterStatusArray = null;
        ITransactionTraceFilter[] oldTailFilterArray = null;

        if (transactionCache != null)
        {
            oldPendingFilterArray = transactionCache.getPendingFilterArray();
            oldPendingFilterStatusArray = transactionCache.getPendingFilterStatusArray();
            oldTailFilterArray = transactionCache.getfTailFilterArray();
        }
    
        if (oldPendingFilterArray != null)
        {
            // toArray fills a large enough array in place but nulls only the slot after the last
            // entry. Clearing first removes stale entries further on. If the array is too small, a
            // new one is allocated instead.
            Arrays.fill(oldPendingFilterArray, null);
            pendingFilters = (Map.Entry [])filterEntries.toArray(oldPendingFilterArray);
        }
        else
        {
            // A zero-length array makes toArray allocate one of exactly the collection's size.
            pendingFilters = (Map.Entry [])filterEntries.toArray(kEmptyEntryArray);
        }
        if ((oldPendingFilterStatusArray != null) && (oldPendingFilterStatusArray.length == pendingFilterCount)) //we want this array to be EXACTLY the same size as the array with the entries
        {
            pendingFilterStatus = oldPendingFilterStatusArray;
        }
        else
        {
            pendingFilterStatus = new Object[pendingFilterCount];
        }
        // New arrays are handed back to the transaction cache so the next transaction can reuse
        // them.
        if (transactionCache != null && ((pendingFilters != oldPendingFilterArray) || (pendingFilterStatus != oldPendingFilterStatusArray)))
        {
            //only do this if we changed one of the fields since otherwise the object on the transaction cache is good to go
            transactionCache.setPendingFilterArray(pendingFilters, pendingFilterStatus);
        }
        
        // A larger reused array is fine here because pendingTailFilterCount, reset below, tracks
        // how many slots are used.
        if (oldTailFilterArray != null && oldTailFilterArray.length >= pendingFilterCount)
        {
            Arrays.fill(oldTailFilterArray, null);
            pendingTailFilters = oldTailFilterArray;
        }
        else
        {
            pendingTailFilters = new ITransactionTraceFilter[pendingFilterCount];
            if (transactionCache != null)
            {
                transactionCache.setfTailFilterArray(pendingTailFilters);
            }
        }
        pendingTailFilterCount = 0;
    }
    
    public Map.Entry[] getPendingFilters()
    {
        return pendingFilters;
    }
    
    public Object[] getPendingFilterStatus()
    {
        return pendingFilterStatus;
    }
    
    /**
     * Only the head filter state is dropped. Tail filters and the arrays kept on the transaction
     * cache stay as they are.
     */
    public void clearPendingFilters()
    {
        pendingFilterCount = 0;
        pendingFilters = null;
        pendingFilterStatus = null;
    }
    
    public boolean anyPendingHeadFilters()
    {
        if (pendingFilterCount != 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * The count is decremented without checking the slot, so each index must be removed only once.
     */
    public void removePendingHeadFilter(int index)
    {
        pendingFilterCount--;
        pendingFilters[index] = null;
    }

    public void removePendingTailFilter(int index)
    {
        pendingTailFilterCount--;
        pendingTailFilters[index] = null;
    }
    
    public int fComponentCountInTT;
    public boolean fComponentClampAlreadyHitForTT;
    public int fComponentClampAfterCount;
    
    public int incrementAndGetTxnTraceComponentCount()
    {
        ++fComponentCountInTT;
        return fComponentCountInTT;
    }
    
    public int getTxnTraceComponentCount()
    {
        return fComponentCountInTT;
    }
    
    public void decrementTxnTraceComponentCount()
    {
        //never let the count drop below zero
        if (fComponentCountInTT > 0)
        {
            --fComponentCountInTT;
        }
    }
    
    public void markComponentClampAlreadyHitForTxn()
    {
        fComponentClampAlreadyHitForTT = true;
    }

    public boolean isComponentClampAlreadyHitForTxn()
    {
        return fComponentClampAlreadyHitForTT;
    }
    
    public void incrementComponentClampAfterCount()
    {
        ++fComponentClampAfterCount;
    }
    
    public int getComponentClampAfterCount()
    {
        return fComponentClampAfterCount;
    }
    
    public void setTransactionCache(ITransactionCache cache)
    {
        transactionCache = cache;
    }
    /**
     * Get the errors seen in this transaction.
     * 
     * @return set of registered errors
     */
    public HashSet getErrorsSeenInThisTxn() 
    {
        // Requires setTransactionCache to have been called, otherwise a NullPointerException is
        // thrown.
        return transactionCache.getErrorsSeenInThisTxn();
    }
}
