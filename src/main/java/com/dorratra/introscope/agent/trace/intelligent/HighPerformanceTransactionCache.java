package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds finished deep stacks for reuse and lookup by transaction guid, plus a fixed-length queue
 * of upstream guids that is sent to downstream agents.
 */
public class HighPerformanceTransactionCache
{
    public static String UPSTREAM_GUID_FILLER = "HighPerformanceTransactionCache.UPSTREAM_GUID_FILLER";

    private IAgent fAgent;
    AtomicInteger currentSize = new AtomicInteger(0);
    private static volatile HighPerformanceTransactionCache fInstance = null;
    ConcurrentLinkedQueue<HighPerformanceIntelligenceStackElementVirtualStack> fHighPerformanceStacks;
    ConcurrentHashMap<String, HighPerformanceIntelligenceStackElementVirtualStack> fGUIDToHighPerformanceStackMap;
    ConcurrentHashMap<String, AtomicInteger> fPerGuidCounter;
    ConcurrentLinkedQueue<String> fUpstreamTransactionGUIDs;
    AtomicBoolean fUpstreamQueueDirty = new AtomicBoolean(false);
    AtomicLong fUpstreamQueueTimestamp = new AtomicLong(0);
    
    private List kEmptyList = new ArrayList();
    
    //down tree cache guid is used to hold guids in down tree agent cross process
    private QueueMapCache<String, Boolean> downtreamGUIDCache;
    
    public HighPerformanceTransactionCache(IAgent agent)
    {
        fAgent = agent;
        fHighPerformanceStacks = new ConcurrentLinkedQueue<HighPerformanceIntelligenceStackElementVirtualStack>();
        fGUIDToHighPerformanceStackMap = new ConcurrentHashMap<String, HighPerformanceIntelligenceStackElementVirtualStack>();
        fUpstreamTransactionGUIDs = new ConcurrentLinkedQueue<String>();
        fPerGuidCounter = new ConcurrentHashMap<String, AtomicInteger>();
        downtreamGUIDCache = new QueueMapCache<String, Boolean>();
        // Both guid stores are pre-filled with filler entries, so each add-then-poll keeps a
        // constant length equal to its clamp.
        downtreamGUIDCache.initializeQueue(UPSTREAM_GUID_FILLER, AutotraceCrossprocessDownstreamGuidClamp.fValue);
        for(int i = 0; i < AutoTracingClampHelper.fClampLimit; i++)
        {
            fUpstreamTransactionGUIDs.add(UPSTREAM_GUID_FILLER);
        }
    }

    public static HighPerformanceTransactionCache getInstance()
    {
        return fInstance;
    }
    
    public static void setInstance(HighPerformanceTransactionCache inst)
    {
        // The static instance must be assigned before addCrossProcessUpstreamCallback runs,
        // because that call goes through fInstance.
        fInstance = inst;
        CrossCorrelationUpstreamGuidsProvider.setInstance(new CrossCorrelationUpstreamGuidsProvider(inst));
        fInstance.addCrossProcessUpstreamCallback();
        
    }    

    private void addCrossProcessUpstreamCallback()
    {
        SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack(){
        public void prepareOptionalParameters(SharedCrossProcessData sharedCrossProcessData)
        {
            CrossCorrelationUpstreamGuidsProvider correlationProvider = CrossCorrelationUpstreamGuidsProvider.getInstance();
            ArrayList list = (ArrayList)correlationProvider.getParam("UpstreamGUIDCache");
            sharedCrossProcessData.addParamOut("UpstreamGUIDCache", list);
        }
    });
    }
    
    // hands out a stack ready to be used by a thread, either newly created or recycled from the cache
    public HighPerformanceIntelligenceStackElementVirtualStack checkout()
    {
        // first, we need to fetch the stack to be used
        HighPerformanceIntelligenceStackElementVirtualStack stack = getNextFromQueue();

        // if the stack isn't new, it's coming from the queue, which means it's available to be used again. make sure
        // this is reflected in the map
        String guid = stack.getTransactionGUID();
        if (guid != null)
        {
            String key = guid + stack.getPerDeepStackGuidIndex();
            fGUIDToHighPerformanceStackMap.remove(key);
            // reset cross-agent count metadata so this stack can be reused
            fPerGuidCounter.remove(guid);
            
            // the recycled stack's elements no longer count towards the cache size
            currentSize.addAndGet(-(stack.fStack.length / 9));
        }

        // stack may be new or recycled, but in any case it's ready to be used by a thread in a cleared state
        return stack;
    }
    
    // registers a finished stack under the transaction guid plus a per-guid index so it can be found later
   public void checkin(String guid, HighPerformanceIntelligenceStackElementVirtualStack stack)
   {
       stack.setInUse(false);
       AtomicInteger index = new AtomicInteger(0);
       AtomicInteger existingIndex = fPerGuidCounter.putIfAbsent(guid, index);
       if (existingIndex != null)
           index = existingIndex;
       int i = index.incrementAndGet();
       stack.setPerDeepStackGuidIndex(i);
       stack.setPerGuidCounterRef(index);
       String key = guid+i;
       if (CrossProcessLogger.isDebugEnabled())
       {
           CrossProcessLogger.logDebugMessage("Downstream agent added the GUID+counter " +key + " to downstream deepstack cache at: "+System.currentTimeMillis());
       }
       fGUIDToHighPerformanceStackMap.put(key, stack);
       fHighPerformanceStacks.add(stack);
       
       // count the cached stack's elements towards the cache size
       currentSize.addAndGet(stack.fStack.length / 9);
       
       SustainabilityMetricsHelper.reportCachedTransactionCountSustainabilityMetrics(1);
    }
   
   //Add the received guids to the downstream guid cache
   public void addToQueue(List<String> listOfGuids)
   {
       if(listOfGuids == null)
       {
           return;
       }
       for(String guid: listOfGuids)
       {
           downtreamGUIDCache.addToQueue(guid, true);
           if (CrossProcessLogger.isDebugEnabled())
           {
               CrossProcessLogger.logDebugMessage("Downstream agent added the GUID " +guid + " to downstream guid cache");
           }
       }
   }
   
   public QueueMapCache<String, Boolean> getDownStreamGUIDCache() {
	   return this.downtreamGUIDCache;
   }
    
    /**
     * Claims every stack stored for the guid, or none of them; if any is missing or already in
     * use, the stacks claimed so far are released and null is returned.
     */
    public HighPerformanceIntelligenceStackElementVirtualStack[] getForTransactionTrace(String guid)
    {
        // stacks are stored under the transaction guid plus a 1-based index, so look up the first one
        // to find how many were checked in for this guid
        String key = guid+1;
        HighPerformanceIntelligenceStackElementVirtualStack stack = fGUIDToHighPerformanceStackMap.get(key);
        if (stack != null)
        {
            AtomicInteger counter = stack.getPerGuidCounterRef();
            if (counter != null)
            {
                int count = counter.get();
                HighPerformanceIntelligenceStackElementVirtualStack[] stacks = new HighPerformanceIntelligenceStackElementVirtualStack[count];
                int i = 0;
                while (i < count)
                {
                    key = guid+(i+1);
                    stack = fGUIDToHighPerformanceStackMap.get(key);
                    if (stack == null || !stack.trySetInUse(true))
                    {
                        break;
                    }
                    stacks[i] = stack;
                    i++;
                }
                // if we didn't make it through all stacks, free up the ones we did take before we return null
                if (i < count)
                {
                    for (int j = 0; j < i; j++)
                    {
                        stacks[j].trySetInUse(false);
                    }
                    return null;
                }
                return stacks;
            }
        }
        
        return null;
    }
    
    /**
     * Stacks are stored under the transaction guid plus a 1-based index, so the key for the first
     * index is looked up.
     */
    public boolean GUIDToHighPerformanceStackMapContainsGUID(String guid)
    {
    	if (fGUIDToHighPerformanceStackMap.containsKey(guid+1))
    	{
    		return true;
    	}
    	return false;
    }
    
    public void resetStackUse(String guid, HighPerformanceIntelligenceStackElementVirtualStack stack)
    {
        if (stack != null)
        {
            stack.trySetInUse(false);
        }
    }

    /**
     * Loops until it claims a stack. A stack that fails trySetInUse goes back to the queue, and a
     * null poll from an empty queue just tries again.
     */
    private HighPerformanceIntelligenceStackElementVirtualStack getNextFromQueue()
    {
        HighPerformanceIntelligenceStackElementVirtualStack stack = null;
        boolean bSuccess = false;
        while (!bSuccess)
        {
            // put back a stack we failed to claim
            if (stack != null)
                fHighPerformanceStacks.add(stack);
            
            // create new stacks while below the cache limit; only reuse queued stacks once the limit is reached
            if (currentSize.get() < AutotraceCrossprocessCacheElementsLimit.fValue)
            {
                stack = new HighPerformanceIntelligenceStackElementVirtualStack();
                stack.fTopStackElement.fStack = stack;    
                stack.fExceptionElement.fStack = stack;
                stack.prevElement.fStack = stack;
                stack.poppedElement.fStack = stack;
                stack.fMaxResponseTimeElement.fStack = stack;
            }
            else
            {
                // take the oldest cached stack
                stack = fHighPerformanceStacks.poll();
            }
            if (stack != null)
                bSuccess = stack.trySetInUse(true);
        }
        
        return stack;
    }

    public void addUpstreamGUID(String txGuid)
    {
        if (CrossProcessLogger.isDebugEnabled())
        {
            CrossProcessLogger.logDebugMessage("Upstream agent added the GUID " + txGuid + " to upstream cache");
        }
        
        // add and truncate to our maximum number
        fUpstreamTransactionGUIDs.add(txGuid);
        fUpstreamTransactionGUIDs.poll();
        fUpstreamQueueDirty.set(true);
        fUpstreamQueueTimestamp.set(System.currentTimeMillis());
        SustainabilityMetricsHelper.reportUpstreamGuidCountSustainabilityMetrics(1);
    }
    
    public boolean isDirty()
    {
        return fUpstreamQueueDirty.get();
    }

    public List getUpstreamGuids()
    {
        // avoid the big copy if the data isn't dirty
        if (isDirty())
        {
            // only use the data from the cache if cross-process auto tracing is enabled and the data is still current
            if (System.currentTimeMillis() - fUpstreamQueueTimestamp.get() > AutotraceCrossprocessUpstreamTimeout.fValue || !CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled())
            {
                // stale or disabled: flush the queue with fillers and clear the dirty flag
                for (int i = 0; i < AutoTracingClampHelper.fClampLimit; i++)
                {
                    fUpstreamTransactionGUIDs.add(UPSTREAM_GUID_FILLER);
                    fUpstreamTransactionGUIDs.poll();
                }
                fUpstreamQueueDirty.set(false);
                return kEmptyList;
            }
            ArrayList<String> list = new ArrayList<String>();
            String[] arr = fUpstreamTransactionGUIDs.toArray(new String[0]);
            StringBuffer strBuff = new StringBuffer();
            if (CrossProcessLogger.isDebugEnabled() && arr.length > AutoTracingClampHelper.fClampLimit)
            {
                CrossProcessLogger.logDebugMessage("Upstream agent GUID list exceeds clamp size :"+arr.length);
            }
            int count = 0;
            // Walks newest first and skips fillers by identity; this works because fillers are
            // always the same constant reference. At most fClampLimit guids are returned.
            for ( int i = arr.length-1; i>=0; i--)
            {
                String guid = arr[i];
                if (guid != UPSTREAM_GUID_FILLER)
                {
                    if (CrossProcessLogger.isDebugEnabled())
                    {
                        strBuff.append(arr[i]);
                    }
                    count++;
                    if (count > AutoTracingClampHelper.fClampLimit)
                        break;
                    list.add(arr[i]);
                }
            }
            if (CrossProcessLogger.isDebugEnabled())
            {
                CrossProcessLogger.logDebugMessage("Upstream agent sending GUID list " + strBuff.toString() + " to downstream cache");
            }
            return list;
        }
        // return an empty list to avoid making the caller have to perform a null check
        return kEmptyList;
    }
}
