/*
 * Keeps a count of published CEM business transaction trace filters for each business transaction
 * name, so callers can ask whether any trace is still requested for a name. One shared instance
 * receives CEM filter events directly and also agent control trace-filter changes. For those
 * changes it unwraps the CEM filters held in AND filters and passes them to the same counting
 * methods. Each create raises the count for the filter's business transaction name, and each
 * remove lowers it, dropping the name when the count would reach zero, all under a lock on the
 * shared map.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.CEMBusinessTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CEMFilterHelper implements ICEMFilterListener, IServerConnectionObserver
{
    private CEMFilterHelper()
    {

    }
    
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static CEMFilterHelper kInstance = new CEMFilterHelper();
    public static CEMFilterHelper getInstance() 
    {
        return kInstance;
    }

    /**
     * Maps each business transaction name to an Integer count of active filters; it is static, and
     * every access synchronizes on this map.
     */
    private static HashMap kPublishedBTs = new HashMap(); 
    
    public void cemFilterCreated(CEMBusinessTransactionTraceFilter cemFilterInfo)
    {
        synchronized (kPublishedBTs)
        {
            Integer openBtSessions = (Integer)kPublishedBTs.get(cemFilterInfo.getBusinessTransactionName());
            
            // A missing entry means no filter for this name is active, so the count starts at 1;
            // two creates for the same name leave 2.
            if (openBtSessions == null)
            {
                openBtSessions  = new Integer(1);
            }
            else
            {
                openBtSessions = new Integer(openBtSessions.intValue() + 1);
            }
            
            kPublishedBTs.put(cemFilterInfo.getBusinessTransactionName(), openBtSessions);
        }
    }
    

    public void cemFilterCreated(CEMBusinessTransactionTraceFilter[] cemFilterInfo)
    {
        // Each element is counted through the single-filter method, which takes the lock
        // separately, so another thread can observe a partly counted batch.
        for (int i = 0; i < cemFilterInfo.length; i++)
        {
            cemFilterCreated(cemFilterInfo[i]); 
        }
    }

    public void cemFilterRemoved(CEMBusinessTransactionTraceFilter cemFilter)
    {
        synchronized (kPublishedBTs)
        {
            Integer openBtSessions = (Integer)kPublishedBTs.get(cemFilter.getBusinessTransactionName());
            // A remove for a name with no entry is ignored, so counts never go below one.
            if (openBtSessions != null)
            {
                int count = openBtSessions.intValue();
                // The last remove deletes the key instead of storing 0, which makes
                // isTraceRequestedFor return false; e.g. 2, remove gives 1, remove again drops the
                // entry.
                if (count == 1)
                {
                    kPublishedBTs.remove(cemFilter.getBusinessTransactionName());
                }
                else
                {
                    kPublishedBTs.put(cemFilter.getBusinessTransactionName(), new Integer(count - 1));
                }
            }
        }
    }

    public void cemFilterRemoved(CEMBusinessTransactionTraceFilter[] cemFilterInfo)
    {
        for (int i = 0; i < cemFilterInfo.length; i++)
        {
            cemFilterRemoved(cemFilterInfo[i]); 
        }
    }

    /**
     * True while at least one created filter for this name has not yet been removed.
     */
    public boolean isTraceRequestedFor(String btName)
    {
        synchronized (kPublishedBTs)
        {
            return kPublishedBTs.containsKey(btName);
        }
    }

    /**
     * Registers the CEM filters contained in an AND trace filter.
     */
    public void agentControlAddTTFilter(ITransactionTraceFilter filter)
    {
        // Only AND filters are examined; any other filter leaves the counts unchanged.
        if (filter instanceof AndTransactionTraceFilter)
        {
            AndTransactionTraceFilter cemAndThresholdTransactionTraceFilter = 
                (AndTransactionTraceFilter)filter;
            CEMBusinessTransactionTraceFilter[] containedCEMFilterArray = 
                getContainedCEMFilters(cemAndThresholdTransactionTraceFilter);
            // Null means the AND filter holds no CEM or OR child, so nothing is counted.
            if (containedCEMFilterArray != null)
            {
                cemFilterCreated(containedCEMFilterArray);
            }
        }
    }

    /**
     * Unregisters the CEM filters contained in an AND trace filter.
     */
    public void agentControlRemoveTTFilter(ITransactionTraceFilter filter)
    {
        // Uses the same extraction as the add path, so an add and a later remove of the same
        // filter touch the same names and keep the counts balanced.
        if (filter instanceof AndTransactionTraceFilter)
        {
            AndTransactionTraceFilter cemAndThresholdTransactionTraceFilter = 
                (AndTransactionTraceFilter)filter;
            CEMBusinessTransactionTraceFilter[] containedCEMFilterArray = 
                getContainedCEMFilters(cemAndThresholdTransactionTraceFilter);
            if (containedCEMFilterArray != null)
            {
                cemFilterRemoved(containedCEMFilterArray);
            }
        }
    }

    /**
     * These callbacks have empty bodies; the counts change only through the filter methods.
     */
    public void agentControlSetReportingState(boolean report)
    {}
    public void agentControlStartReportingMetric(AgentMetric metric)
    {}
    public void agentControlStopReportingMetric(AgentMetric metric)
    {}
    public void serverConnected()
    {    
    }

    public void serverConnectionCycleFailed(int cycleCount)
    {}

    public void serverDisconnected()
    {}

    /**
     * Returns the first CEM filter of the AND filter, or the CEM filters of its first OR filter,
     * whichever comes first; null if there is neither.
     */
    public CEMBusinessTransactionTraceFilter[] getContainedCEMFilters(
            AndTransactionTraceFilter andCEMTransactionTraceFilter)
    {
        List cemFilters = new ArrayList();
        ITransactionTraceFilter[] fFilters = 
            andCEMTransactionTraceFilter.getContainedTransactionFilters();
        // Children are classified by their integer filter type, and the loop returns at the first
        // CEM or OR child, so later children are never examined.
        for (int i = 0; i < fFilters.length; i++)
        {
            int filterType = fFilters[i].ITransactionTraceFilter_getFilterType();
            if (CEMBusinessTransactionTraceFilter.getFilterType() == filterType)
            {
                cemFilters.add(fFilters[i]);
                // A direct CEM child gives a one-element array.
                return (CEMBusinessTransactionTraceFilter[])cemFilters.toArray(
                        new CEMBusinessTransactionTraceFilter[0]);
            }
            else if (OrTransactionTraceFilter.getFilterType() == filterType)
            {
                // The OR child is read as a filter list and only its CEM children are kept; an OR
                // with none gives an empty array, not null, which the callers then count as no
                // change.
                ITransactionTraceFilter[] filtersArray = 
                    ((AFilterListTransactionTraceFilter)fFilters[i]).getContainedTransactionFilters();
                for (int j = 0; j < filtersArray.length; j++)
                {
                    filterType = filtersArray[j].ITransactionTraceFilter_getFilterType();
                    if (CEMBusinessTransactionTraceFilter.getFilterType() == filterType)
                    {
                        cemFilters.add(filtersArray[j]);
                    }
                }
                return (CEMBusinessTransactionTraceFilter[])cemFilters.toArray(
                        new CEMBusinessTransactionTraceFilter[0]);
            }
        }
        // Reached when no child is a CEM or OR filter, including when the AND filter has no
        // children.
        return null;
    }
}
