package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * This factory creates tracers that count method invocations which are still
 * executing after a wall clock threshold (the "threshold" parameter, in milliseconds).
 * A heartbeat behavior periodically evaluates running invocations and increments
 * the counter for each one past its threshold; the counter is decremented again
 * when such an invocation finishes.
 */
public final class StalledMethodTracer extends ABundledTracerFactory {
    private final ReentrancyLevel fReentrancyLevel;
    
    static StalledMethodTracerHashSet sCurrentInstances;
    
    final int fThresholdInMillis;
    
    private IIntegerFluctuatingCounterDataAccumulator fCachedAccumulator;
    
    /**
     * Creates the shared set of running invocations and registers the
     * stall evaluation behavior, once.
     */
    private static synchronized void initialize(IAgent agent) {
        if (sCurrentInstances == null) {
            sCurrentInstances = new StalledMethodTracerHashSet();
            agent.IAgent_getCommonHeartbeat().addBehavior(new StalledMethodsHeartbeatBehavior(), "Stalled Method Evaluation", true, 7500, false);
        }
    }
    
    /**
     * Creates the factory and reads the "threshold" parameter.
     *
     * @param agent the agent this factory works for
     * @param parameters the tracer parameters
     * @param probe the probe identification
     */
    public StalledMethodTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        initialize(agent);
        // The reentrancy level defaults to kNone unless the parameters override it.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
        // With no "threshold" parameter this is -1, so every running invocation is already past
        // its threshold at the first evaluation.
        fThresholdInMillis = getIntegerParameter("threshold", -1);
    }
    
    /**
    * @return always false
    */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
        
    
    /**
     * When caching is allowed, one counter with the fixed formatted name is shared by all
     * invocations. The lazy init is unsynchronized, so two threads may each look up the counter,
     * but both get it from the same factory call.
     */
    final IIntegerFluctuatingCounterDataAccumulator getDataAccumulator(final InvocationData data) {
        if (canUseCaching()) {
            if (fCachedAccumulator == null) {
                fCachedAccumulator = createDataAccumulator(getFormattedName());
            }
            return fCachedAccumulator;
        }
        return createDataAccumulator(formatParameterizedName(data));
    }
    
    private final IIntegerFluctuatingCounterDataAccumulator createDataAccumulator(String metricName) {
        return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
    }

    /**
    * Creates a new tracer for one invocation.
    * @param tracerIndex the index of the tracer
    * @param data the invocation data
    * @return the new tracer
    */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        return new StalledMethodTracerInstance(tracerIndex, data);
    }

    /**
     * Nothing to release.
     */
    public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
    }
    
     /**
     * @return the reentrancy level of the tracers this factory provides
     */
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    /**
     * Tracer for one invocation; it is kept in the shared set while running
     * until it finishes or is counted as stalled.
     */
    private final class StalledMethodTracerInstance implements ITracer {
        private final InvocationData fData;
        private final int fHashCode;
        StalledMethodTracerInstance fNext;
        
        private IIntegerFluctuatingCounterDataAccumulator fAccumulator;
        private boolean fCountedAsStalledMethod;
        private boolean fHasFinished;
        private long fThresholdTime;
        
        public StalledMethodTracerInstance(int tracerIndex, InvocationData data) {
            fData = data;
            fHashCode = calculateHashCode();
        }
        
        // spreads the identity hash bits so the low bits used for the table index vary
        private int calculateHashCode() {
            int h = super.hashCode();
            // Computes h*127 plus two right shifts. The low 8 bits pick the bucket and the low 5
            // bits pick the lock.
            return (h << 7) - h + (h >>> 9) + (h >>> 17);
        }
        
        public int hashCode() {
            return fHashCode;
        }
        
 		private Object getInstanceLock() {
 		    return this;
 		}
        
        /**
         * Records the threshold time and registers this tracer as running.
         * 
         * @param tracerIndex - the index where this tracer was allocated
         * @param data - the invocation data
         * 
         * @see InvocationData
         */
        public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
            // Stores the start time and sets the deadline, for example a start of 1000 with a
            // threshold of 500 gives a deadline of 1500. The flags are reset because a tracer may
            // be restarted.
            fThresholdTime = data.storeWallClockStartTime() + fThresholdInMillis;
            fCountedAsStalledMethod = false;
            fHasFinished = false;
            fAccumulator = null;
            sCurrentInstances.add(this);
        }
        
        /**
         * Marks this tracer finished; decrements the counter if it was counted as stalled.
         * 
         * @param tracerIndex - the index where this tracer was allocated
         * @param data - the invocation data
         * 
         * @see InvocationData
         */
         public void ITracer_finishTrace(final int tracerIndex, final InvocationData data) {
             // Shares this lock with evaluateForStall, so a tracer is either counted as stalled
             // and then decremented, or removed from the set, never both.
             synchronized(getInstanceLock()) {
                 fHasFinished = true;
                 if (fCountedAsStalledMethod) {
                     // Once counted, the tracer was already removed from the set by
                     // evaluateForStall, so it is not removed here.
                     if (fAccumulator != null) {
                         fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
                     }
                 } else {
                     sCurrentInstances.remove(this);
                 }
             }
          }
         
         /**
          * The first check uses the lock, but the counter lookup happens outside it to keep the
          * critical section short. Both flags are checked again under the lock before committing.
          */
         void evaluateForStall(long currentTime) {
             IIntegerFluctuatingCounterDataAccumulator accumulator = null;
             boolean shouldCountAsStalled = false;
             synchronized(getInstanceLock()) {
                 if (!fHasFinished && !fCountedAsStalledMethod && (currentTime > this.fThresholdTime)) {
                     shouldCountAsStalled = true;
                 }
             }
             if (shouldCountAsStalled) {
                 accumulator = getDataAccumulator(fData);
                 synchronized(getInstanceLock()) {
                     fCountedAsStalledMethod = true;
                     fAccumulator = accumulator;
                     fAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
                     // The invocation finished between the two locked sections, so the increment
                     // is undone at once. finishTrace already removed this tracer from the set.
                     if (fHasFinished) {
                         fAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
                     } else {
                         sCurrentInstances.remove(this);
                     }
                 }
             }
         }
    }
    
    /**
     * Evaluation runs directly on the common heartbeat thread, every 7500 ms according to the
     * registration.
     */
    private static final class StalledMethodsHeartbeatBehavior
        implements ITimestampedRunnable
    {
        public void ITimestampedRunnable_execute(long nowInMillis) {
            sCurrentInstances.evaluateMethodsForStall(nowInMillis);
        }
    }
    
    /**
     * A fixed 256-bucket table with striped locking: bucket i is guarded by lock i & 31, so 8
     * buckets share each lock. The table never resizes.
     */
    private static final class StalledMethodTracerHashSet {
        private static final int kTableEntryCount = 256;
        private static final int kTableEntryMask = kTableEntryCount - 1;
        private static final int kLockCount = 32;
        private static final int kLockMask = kLockCount - 1;
        
        private final Object[] fLocks;
        private final StalledMethodTracerInstance[] fTable;
        /**
         * Per-bucket sizes, so snapshot can size its array exactly under the same lock.
         */
        private final int[] fCounts;
        
        public StalledMethodTracerHashSet() {
            fLocks = createLocks();
            fTable = new StalledMethodTracerInstance [kTableEntryCount];
            fCounts = new int [kTableEntryCount];
        }
        
        private Object[] createLocks() {
            Object[] result = new Object[kLockCount];
            for(int index = 0; index < result.length; ++index) {
                result[index] = new Object();
            }
            return result;
        }
        
        public void add(StalledMethodTracerInstance value) {
            int hash = value.hashCode();
            synchronized(fLocks[hash & kLockMask]) {
                int index = (hash & kTableEntryMask);
                value.fNext = fTable[index];
                fTable[index] = value;
                fCounts[index]++;
            }
        }
        
        public void remove(StalledMethodTracerInstance value) {
            int hash = value.hashCode();
            synchronized(fLocks[hash & kLockMask]) {
                int index = (hash & kTableEntryMask);
                StalledMethodTracerInstance previous = null;
                StalledMethodTracerInstance tracer = fTable[index]; 
                while(tracer != null) {
                    if (tracer == value) {
                        if (previous == null) {
                            fTable[index] = tracer.fNext;
                        } else {
                            previous.fNext = tracer.fNext;
                        }
                        fCounts[index] = (fCounts[index] - 1);
                        return;
                    } else {
                        previous = tracer;
                        tracer = tracer.fNext;
                    }
                }
                Assertion.wilyFail("should never try and remove a tracer not in the set");
            }
        }
        
        /**
         * Locks one bucket at a time for its snapshot only. Evaluation then runs unlocked, so a
         * tracer removed in the meantime is caught by the fHasFinished and fCountedAsStalledMethod
         * checks.
         */
        public void evaluateMethodsForStall(long nowInMillis) {
            for(int index = 0; index < fTable.length; ++index) {
                StalledMethodTracerInstance[] thesnapshot = snapshot(index);
                for(int instanceIndex = 0; instanceIndex < thesnapshot.length; ++instanceIndex) {
                    thesnapshot[instanceIndex].evaluateForStall(nowInMillis);
                }
            }
        }
        
        private StalledMethodTracerInstance[] snapshot(int index) {
            // Index & kLockMask picks the same lock that add and remove use for hashes in this
            // bucket, because the bucket index keeps the hash's low 5 bits.
            synchronized(fLocks[(index & kLockMask)]) {
                StalledMethodTracerInstance[] result = new StalledMethodTracerInstance [fCounts[index]];
                int resultIndex = 0;
                StalledMethodTracerInstance tracer = fTable[index]; 
                while(tracer != null) {
                    result[resultIndex++] = tracer;
                    tracer = tracer.fNext;
                }
                return result;
            }
        }
        
        boolean contains(StalledMethodTracerInstance value) {
            int hash = value.hashCode();
            synchronized(fLocks[(hash & kLockMask)]) {
                int index = (hash & kTableEntryMask);
                StalledMethodTracerInstance tracer = fTable[index]; 
                while(tracer != null) {
                    if (tracer == value) {
                        return true;
                    } else {
                        tracer = tracer.fNext;
                    }
                }
                return false;
            }
        }
    }
    
    static void debug_evaluateMethodsForStall() {
        sCurrentInstances.evaluateMethodsForStall(System.currentTimeMillis());
    }
}
