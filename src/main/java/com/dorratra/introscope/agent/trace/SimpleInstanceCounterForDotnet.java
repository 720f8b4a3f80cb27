/*
 * Counts the live objects of each traced class, holding them through weak references so that
 * counting does not keep them from being garbage collected. Each factory is bound to one
 * InstanceSet for its probe's runtime class name, taken from a static map. When a traced call
 * finishes, the factory registers its metric name and records the receiver and the returned
 * object. A heartbeat behavior, registered during the first initialize, queues work that purges
 * cleared references from every set and then writes each set's size into all of its metrics. The
 * constructor must call initialize before getInstanceSet, because the map is created there.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.wilyassert.Assertion;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class SimpleInstanceCounterForDotnet extends ASingleInstanceTracerFactory {
    /**
     * Passed to toArray so that the snapshot comes back typed as InstanceSet[].
     */
    private static final InstanceSet[] kZeroLengthInstanceSetArray = new InstanceSet[0];
    
    /**
     * Holds one InstanceSet per class name and is guarded by synchronizing on the map itself; it
     * stays null until initialize runs.
     */
    private static Map /*Map<String, InstanceSet>*/ sClassToInstanceMap;
    private static IRegisteredBehavior sBehavior;
    /**
     * Each initialize call overwrites this, so it holds the agent of the most recently constructed
     * factory.
     */
    private static IAgent fAgent;
    /**
     * Read once from the indexed properties, and 25000 when the property is absent.
     */
    private static long sInstanceTrackingLimit;

    private static final String kTrackingProperty = "com.dorratra.introscope.agent.simpleInstanceCounter.referenceTrackingLimit";
    private static final int kInstanceTrackingClamp = 25000;
    
    private final InstanceSet fInstanceSet;
    
    /**
     * Static synchronized, so concurrent constructors cannot both create the map. Only a call that
     * finds sBehavior null builds the map, reads the limit and registers the behavior; other calls
     * just replace fAgent.
     */
    private static synchronized void initialize(IAgent agent) {
    	fAgent = agent;
        if (sBehavior == null) {
            sClassToInstanceMap = new HashMap();
            sInstanceTrackingLimit = agent.IAgent_getIndexedProperties().getLongProperty(kTrackingProperty, kInstanceTrackingClamp);
            
            sBehavior = agent.IAgent_getConfigHeartbeat().addBehavior(new InstanceCountingBehavior(agent), "Simple Instance Counter", true, 7500, true);
        }
    }

    public SimpleInstanceCounterForDotnet(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        initialize(agent);
        // Factories whose probes share a runtime class name get the same set, so they share one
        // count.
        fInstanceSet = getInstanceSet(probe.getRuntimeFullClassName());
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
    }

    /**
     * The metric name is registered before any instance is recorded, so noticeInstance can log
     * through the agent it stores. Only the receiver is checked against the class name; a non-null
     * return value is recorded in this set whatever its class.
     */
    public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
    	Object instance = data.getInvocationObject();
    	fInstanceSet.noticeMetricName(fAgent, formatParameterizedName(data));
    	
    	if (instance != null) {
    		
    		// This is an exact name match, so an instance of a subclass has a different name and
    		// is not counted.
    		boolean nameCheck = instance.getClass().getName().equals(fInstanceSet.fClassName); // reasonability check
    		if (nameCheck)
    			fInstanceSet.noticeInstance(instance);
    	}
    	
    	if (data.hasMethodResultAvailable()) {
			Object r = data.getInvocationReturnValueAsObject();
			if (r != null)
				fInstanceSet.noticeInstance(r);
    	}
    }
    
    /**
     * Get-or-create under the map lock, so two factories for the same class never end up with
     * separate sets.
     */
    private static InstanceSet getInstanceSet(String className) {
        synchronized(sClassToInstanceMap) {
            InstanceSet result = (InstanceSet)sClassToInstanceMap.get(className);
            if (result == null) {
                result = new InstanceSet(className);
                sClassToInstanceMap.put(className, result);
            }
            return result;
        }
    }
    
    /**
     * The set list is copied under the map lock and each set is purged outside it, so threads in
     * getInstanceSet wait only for the copy. Counts are written after purging, so collected
     * objects are excluded.
     */
    static void updateInstanceCounts(IAgent agent) {
        int index;
        InstanceSet[] tempArray;
        synchronized(sClassToInstanceMap) {
            tempArray = (InstanceSet[])sClassToInstanceMap.values().toArray(kZeroLengthInstanceSetArray);
        }
        for(index = 0; index < tempArray.length; ++index) {
            InstanceSet instances = tempArray[index];
            purge(instances);
        }
        updateCountMetrics(agent);
    }
    
    /**
     * Walks the table under the instance lock, so adds and rehashes cannot rewire the chains
     * mid-walk. The next link is read before any removal, so unlinking the current entry does not
     * end the walk.
     */
    private static void purge(InstanceSet instances) {
        synchronized(instances.getInstanceLock()) {
            InstanceReference[] entries = instances.getInstanceReferenceArray();
            for(int index = 0; index < entries.length; ++index) {
                InstanceReference currentEntry = entries[index];
                if (currentEntry != null) {
                    InstanceReference nextEntry = null;
                    do {
                        nextEntry = currentEntry.fNext;
                        // A null referent means the object has been collected, so its entry is
                        // unlinked.
                        if (currentEntry.get() == null) {
                            instances.removeInstance(currentEntry);
                        }
                        currentEntry = nextEntry;
                    } while(nextEntry != null);
                }
            }
        }
    }
    
    /**
     * Takes its own snapshot, so any set created after the purge pass is still reported.
     */
    private static void updateCountMetrics(IAgent agent) {
        int index;
        InstanceSet[] tempArray;
        synchronized(sClassToInstanceMap) {
            tempArray = (InstanceSet [])sClassToInstanceMap.values().toArray(kZeroLengthInstanceSetArray);
        }
        for(index = 0; index < tempArray.length; ++index) {
            InstanceSet instances = tempArray[index];
            instances.updateCounters();
        }
    }
    
    /**
     * The heartbeat callback only enqueues a task on the agent's shared async queue, so the purge
     * and count update run there rather than on the heartbeat thread; nowInMillis is unused.
     */
    static final class InstanceCountingBehavior
        implements ITimestampedRunnable
    {
        final IAgent fAgent;
        
        public InstanceCountingBehavior(IAgent agent) {
            fAgent = agent;
        }

        public void ITimestampedRunnable_execute(long nowInMillis) {
            fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new ASimpleExecutableItem() {
                    public void IExecutableItem_execute() {
                        updateInstanceCounts(fAgent);
                    }
                });
        }
    }
    
    /**
     * A chained hash set of weak references keyed by identity hash, plus a list of counters. Both
     * the metric lock and the instance lock are this object, so metric and instance updates
     * exclude each other.
     */
    private static final class InstanceSet {
        private static final IIntegerFluctuatingCounterDataAccumulator [] kZeroLengthMetricArray = new IIntegerFluctuatingCounterDataAccumulator[0];
        
        /**
         * Growth example: 95 × 0.75 = 71.25, so the 72nd add rehashes the table to 95 × 2 + 1 =
         * 191 buckets.
         */
        private static final int kDefaultInitialCapacity = 95;
        private static final float kLoadFactor = 0.75f;
        
        private static final int kWarnLogLimit = 20;
        /**
         * Shared by every set, so warnings stop once all classes together have logged 20.
         */
        private static int sWarnLoggerCount = 0;

        public final String fClassName;
        private IIntegerFluctuatingCounterDataAccumulator[] fMetrics;
        private InstanceReference[] fTable;
        private int fCount;
        
        /**
         * Set by noticeMetricName; finishTrace calls that first, so the warning path in
         * noticeInstance has an agent.
         */
        private IAgent myagent = null;
        
        public InstanceSet(String className) {
            fClassName = className;
            fMetrics = kZeroLengthMetricArray;
            fTable = new InstanceReference[kDefaultInitialCapacity];
            fCount = 0;
        }
        
        private Object getMetricLock() { 
            return this; 
        }
				
        private Object getInstanceLock() { 
            return this; 
        }

        public InstanceReference[] getInstanceReferenceArray() {
            return fTable;
        }
        
        /**
         * The counter is fetched outside the lock. Inside it, a new array one element longer
         * replaces fMetrics only when no equal counter is present, so an array already handed out
         * is never changed.
         */
        public void noticeMetricName(IAgent agent, String metricName) {
        	myagent = agent;
            IIntegerFluctuatingCounterDataAccumulator counter =
                agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
            synchronized(getMetricLock()) {
                boolean containsCounter = false;
                for(int index = 0; index < fMetrics.length; ++index) {
                    if (fMetrics[index].equals(counter)) {
                        containsCounter = true;
                    }
                }
                if (!containsCounter) {
                    IIntegerFluctuatingCounterDataAccumulator[] result = new IIntegerFluctuatingCounterDataAccumulator [fMetrics.length + 1];
                    System.arraycopy(fMetrics, 0, result, 0, fMetrics.length);
                    result[fMetrics.length] = counter;
                    fMetrics = result;
                }
            }
        }
        
        public void updateCounters() {
            // Read once, so the loop works on one array even if noticeMetricName swaps in a longer
            // one.
            IIntegerFluctuatingCounterDataAccumulator [] metrics = fMetrics;
            int count = size();
            for(int index = 0; index < metrics.length; ++index) {
                metrics[index].IIntegerCounterDataAccumulator_setValue(count);
            }
        }
        
        private int size() {
            synchronized(getInstanceLock()) {
                return fCount;
            }
        }
        
        /**
         * Adds stop once fCount exceeds the limit. With the default of 25000, the add that reaches
         * 25001 still succeeds and later calls return until a purge lowers the count.
         */
        public void noticeInstance(Object instance) {
            
            if (fCount > sInstanceTrackingLimit) {
                if (sWarnLoggerCount < kWarnLogLimit) {
                	
                	myagent.IAgent_getModuleFeedback().warn(
                			"SimpleInstanceCounter: while tracking instances of type "+instance.getClass().getName()+" , too many instances are being tracked in a " +
                			" short interval. Clamp limit of " + sInstanceTrackingLimit	+" has reached and " +
                			" tracking new instances will stop. To raise clamp limit, add property " +kTrackingProperty); 
                	
                    sWarnLoggerCount++;
                }  
                return;
            }
            synchronized(getInstanceLock()) {
                // Identity hashing means objects that override equals are still counted one by
                // one, and the same object is never added twice.
                int hashcode = System.identityHashCode(instance);
                if (!contains(instance, hashcode)) {
                    InstanceReference raw = new InstanceReference(instance, hashcode, this);
                    add(raw);
                }
            }
        }
        
        public void removeInstance(InstanceReference reference) {
            synchronized(getInstanceLock()) {
                remove(reference);
            }
        }
        
        private void add(InstanceReference value) {
            // The mask clears the sign bit so the index is non-negative. For example, hash -5
            // gives 2147483643, and 2147483643 % 95 = 93. The new entry becomes the head of its
            // chain.
            int index = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
            value.fNext = fTable[index];
            fTable[index] = value;
            ++fCount;
            if (fCount > (fTable.length * kLoadFactor)) {
                rehash();
            }
        }
        
        /**
         * Matches by reference identity, and the bucket comes from the stored hash, so an entry
         * whose referent is cleared can still be found.
         */
        private void remove(InstanceReference value) {
            int index = (value.hashCode() & 0x7FFFFFFF) % fTable.length;
            InstanceReference previous = null;
            InstanceReference reference = fTable[index];
            while(reference != null) {
                if (reference == value) {
                    if (previous == null) {
                        fTable[index] = reference.fNext;
                    } else {
                        previous.fNext = reference.fNext;
                    }
                    --fCount;
                    return;
                } else {
                    previous = reference;
                    reference = reference.fNext;
                }
            }
            // Reached only when the reference is not in the chain of its bucket.
            Assertion.wilyFail("should never try and remove an instance reference not in the set");
        }
        
        private boolean contains(Object instance, int hashcode) {
            int index = (hashcode & 0x7FFFFFFF) % fTable.length;
            InstanceReference reference = fTable[index];
            while(reference != null) {
                // Identity comparison; a cleared reference yields null and never matches the
                // non-null instance passed in.
                if (reference.get() == instance) {
                    return true;
                }
                reference = reference.fNext;
            }
            return false;
        }

        /**
         * Each entry is relinked at the head of its new bucket, which reverses chain order. The
         * next link is read before fNext is overwritten so the old chain is not lost, and no
         * entries are allocated.
         */
        private void rehash() {
            int rehashCapacity = fTable.length * 2 + 1;
            InstanceReference[] rehashTable = new InstanceReference [rehashCapacity];
            for(int index = 0; index < fTable.length; ++index) {
                InstanceReference reference = fTable[index];
                InstanceReference nextReference = null;
                while(reference != null) {
                    nextReference = reference.fNext;
                    int rehashIndex = (reference.hashCode() & 0x7FFFFFFF) % rehashTable.length;
                    InstanceReference currentHead = rehashTable[rehashIndex];
                    reference.fNext = currentHead;
                    rehashTable[rehashIndex] = reference;
                    reference = nextReference;
                }
            }
            fTable = rehashTable;
        }
    }
    
    /**
     * Keeps the identity hash taken at creation, so hashCode stays stable after the referent is
     * collected; fNext links the entries of one bucket.
     */
    private static final class InstanceReference extends WeakReference {
        public final InstanceSet fInstanceSet;
        private final int fHashCode;
        public InstanceReference fNext;
        
        public InstanceReference(Object instance, int hashCode, InstanceSet instanceSet) {
            super(instance);
            fInstanceSet = instanceSet;
            fHashCode = hashCode;
        }
        
        /**
         * Two references are equal when they hold the same referent, so two cleared references
         * both yield null and compare equal.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof InstanceReference)) {
                return false;
            } else {
                Object t = this.get();
                Object u = ((InstanceReference)o).get();
                if (t == u) {
                    return true;
                }
            }
            return false;
        }
        
        public int hashCode() {
            return fHashCode;
        }
    }
    
    /**
     * Runs the purge and count update on the calling thread instead of through the async queue.
     */
    static void debug_updateInstanceCounts(IAgent agent) {
        updateInstanceCounts(agent);
    }
}
