/*
 * Holds one node of a transaction trace whose start time and duration the superclass stores in
 * microseconds, and also gives them in milliseconds and nanoseconds. The static
 * createMicroSecTransactionComponentData factories wrap private constructors; each constructor
 * passes the raw values to the superclass and then calls initialize, which fills the millisecond
 * and nanosecond caches and sets their flags. Instances from the public no-arg constructor,
 * including every node readInternal creates, start with all flags false, so the cached getters
 * compute their value on first call. readInternal rebuilds a whole node tree from a DataInput
 * without recursion.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Transaction component data recorded in microseconds, with cached millisecond and nanosecond values.
 */
public class TransactionComponentDataEnhanced extends TransactionComponentData {
    
    /** The serial version UID for the class. */
    private static final long serialVersionUID = 8887871890146845996L;

    private long fDurationMilliSecs;
    
    private boolean fDurationMilliSecsState;
    
    private long fDurationMicroSecs;
    
    private boolean fDurationMicroSecsState;
    
    private long fDurationNanoSecs;
    
    private boolean fDurationNanoSecsState;
    
    private long fStartTimeMilliSecs;
    
    private boolean fStartTimeMilliSecsState;
    
    private long fStartTimeMicroSecs;
    
    private boolean fStartTimeMicroSecsState;
    
    private long fStartTimeNanoSecs;
    
    private boolean fStartTimeNanoSecsState;
    
    /**
     * Precomputes the millisecond and nanosecond values from the microsecond inputs.
     */
    private void initialize(long duration, long startTime) {
        
        // Integer division truncates: a duration of 2,500 microseconds caches 2 milliseconds, and
        // any value under 1,000 caches 0.
        fDurationMilliSecs = duration / 1000;
        // Setting the flag makes getDurationInMilliSecs return this value instead of recomputing
        // it.
        fDurationMilliSecsState = true;
        
        fStartTimeMilliSecs = startTime / 1000;
        fStartTimeMilliSecsState = true;
        
        // Multiplying by 1000 gives nanoseconds, so 2,500 microseconds become 2,500,000; inputs
        // above Long.MAX_VALUE / 1000 wrap in long arithmetic.
        fDurationNanoSecs = duration * 1000;
        fDurationNanoSecsState = true;
        
        fStartTimeNanoSecs = startTime * 1000;
        fStartTimeNanoSecsState = true;
        
    }
        
    /**
     * Leaves every cache flag false, so each cached getter derives its value from the superclass
     * the first time it is called; readInternal depends on this for the nodes it creates.
     */
    public TransactionComponentDataEnhanced() {
        super();
    }    
    
    /**
     * Each factory forwards its arguments to the matching private constructor; the first three
     * overloads are typed to return the base class, the last three return this class.
     */
    public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration) {
        TransactionComponentData instance = new TransactionComponentDataEnhanced(resource, startTime, duration);
        return instance;
    }
    
    private TransactionComponentDataEnhanced(String resourceName, long startTime, long duration) {
        // The superclass receives the microsecond values unchanged, with the empty parameter and
        // called-component defaults; initialize runs only after super has stored them.
        super(resourceName, startTime, duration, kNoParameters, kNoCalledComponents);
        initialize(duration, startTime);
    }
    
    public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, Map parameters) {
        TransactionComponentData instance = new TransactionComponentDataEnhanced(resource, startTime, duration, parameters);
        return instance;
    }
    
    private TransactionComponentDataEnhanced(String resourceName, long startTime, long duration, Map parameters) {
        super(resourceName, startTime, duration, parameters, kNoCalledComponents);
        initialize(duration, startTime);
    }
    
    /**
     * This HashMap overload is chosen separately from the Map one at compile time, yet hands the
     * map to the same superclass constructor.
     */
    public static TransactionComponentData createMicroSecTransactionComponentData(String resource, long startTime, long duration, HashMap parameters) {
        TransactionComponentData instance = new TransactionComponentDataEnhanced(resource, startTime, duration, parameters);
        return instance;
    }

    private TransactionComponentDataEnhanced(String resourceName, long startTime, long duration, HashMap parameters) {
        super(resourceName, startTime, duration, parameters, kNoCalledComponents);
        initialize(duration, startTime);
    }
    
    public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData(String resource, long startTime, long duration, TransactionComponentDataEnhanced[] calledComponents) {
        TransactionComponentDataEnhanced instance = new TransactionComponentDataEnhanced(resource, startTime, duration, calledComponents);
        return instance;
    }
    
    private TransactionComponentDataEnhanced(String resourceName, long startTime, long duration, TransactionComponentDataEnhanced[] calledComponents) {
        super(resourceName, startTime, duration, kNoParameters, calledComponents);
        initialize(duration, startTime);
    }
    
    public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData(String resource, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents) {
        TransactionComponentDataEnhanced instance = new TransactionComponentDataEnhanced(resource, startTime, duration, parameters, calledComponents);
        return instance;
    }
    
    private TransactionComponentDataEnhanced(String resourceName, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents) {
        // Unlike the overload below that takes a magnitude, this one always passes 5000 as the
        // second superclass argument.
        super(resourceName, 5000, startTime, duration, parameters, calledComponents);
        initialize(duration, startTime);
    }

    public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData(String resource, int magnitude, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents) {
        TransactionComponentDataEnhanced instance = new TransactionComponentDataEnhanced(resource, magnitude, startTime, duration, parameters, calledComponents);
        return instance;
    }
    
    private TransactionComponentDataEnhanced(String resourceName, int magnitude, long startTime, long duration, Map parameters, TransactionComponentDataEnhanced[] calledComponents) {
        super(resourceName, magnitude, startTime, duration, parameters, calledComponents);
        initialize(duration, startTime);
    }

    /**
     * Microsecond getters return the stored values directly, with no conversion or caching.
     */
    public long getDurationInMicroSecs() {
        return getDuration();
    }

    public long getNetDurationInMicroSecs() {
        return getNetDuration();
    }
    
    public long getStartTimeInMicroSecs() {
        return getStartTime();
    }
    
    /**
     * Accessor for fDurationMilliSecs.
     */
    public long getDurationInMilliSecs() {
        // Computed here only for instances that skipped initialize; once the flag is set, the
        // cached value is returned even if the superclass duration later changes.
        if(fDurationMilliSecsState == false) {
            fDurationMilliSecs = getDuration() / 1000;
            fDurationMilliSecsState = true;
        }
        return fDurationMilliSecs;
    }

    public long getNetDurationInMilliSecs() {
        // Net duration is not cached: each call divides the current net microsecond value by 1000,
        // truncating.
        return ((getNetDuration() / 1000));
    }
    
    /**
     * Accessor for fStartTimeMilliSecs.
     */
    public long getStartTimeInMilliSecs() {
        if(fStartTimeMilliSecsState == false) {
            fStartTimeMilliSecs = getStartTime() / 1000;
            fStartTimeMilliSecsState = true;
        }
        return fStartTimeMilliSecs;
    }

    /**
     * Accessor for fDurationNanoSecs.
     */
    public long getDurationInNanoSecs() {
        // Same lazy pattern as the millisecond getter, multiplying by 1000 instead of dividing.
        if(fDurationNanoSecsState == false) {
            fDurationNanoSecs = getDuration() * 1000;
            fDurationNanoSecsState = true;
        }
        return fDurationNanoSecs;
    }

    /**
     * Accessor for fStartTimeNanoSecs.
     */
    public long getStartTimeInNanoSecs() {
        if(fStartTimeNanoSecsState == false) {
            fStartTimeNanoSecs = getStartTime() * 1000;
            fStartTimeNanoSecsState = true;
        }
        return fStartTimeNanoSecs;
    }

    public long getNetDurationInNanoSecs() {
        return ((getNetDuration() * 1000));
    }

    public boolean equals(Object o) {
        // Only an instance of this class or a subclass can be equal; the field comparison itself
        // is left to the superclass.
        if(o instanceof TransactionComponentDataEnhanced) {
            return super.equals(o);
        } else {
            return false;
        }
    }
    
    /**
     * Builds the tree of called components iteratively, using an explicit stack instead of recursion.
     */
    protected void readInternal(DataInput in) throws IOException {
        
        // The LinkedList acts as a stack through addLast and removeLast, holding two kinds of
        // entry: nodes still to be read, and holders walking a node's called-component slots.
        LinkedList stack = new LinkedList();
        stack.addLast(this);
        
        do {
            
            Object top = stack.removeLast();
            
            if(top instanceof TTCalledComponentData) {
                
                TTCalledComponentData children = (TTCalledComponentData) top;
                
                // fNextIndex advances on every visit, so each slot is filled once and the holder
                // is dropped when the index reaches the array length; an empty array drops it on
                // the first visit.
                int index = children.fNextIndex++;
                TransactionComponentData[] calledComponents = children.fCalledComponents;
                
                if(index < calledComponents.length) {
                    TransactionComponentDataEnhanced child = new TransactionComponentDataEnhanced();
                    calledComponents[index] = child;
                    // Pushing the holder before the child puts the child on top, so the child and
                    // its whole subtree are read before the next sibling. Example: a root with two
                    // leaf children pops root, holder (slot 0 gets A), A, A's empty holder, holder
                    // (slot 1 gets B), B, B's empty holder, holder (index 2, dropped), leaving the
                    // stack empty.
                    stack.addLast(children);
                    stack.addLast(child);
                }
                
            } 
            else if(top instanceof TransactionComponentDataEnhanced) {
                
                TransactionComponentDataEnhanced parent = (TransactionComponentDataEnhanced) top;
                // The parent is read from the input, and its called-components array goes to the
                // new holder.
                TTCalledComponentData children = new TTCalledComponentData();
                // realizeSelf reads the parent's own data from the input and returns the array
                // whose slots this holder will fill.
                children.fCalledComponents = realizeSelf(parent, in);
                
                stack.addLast(children);
                
            } 
            
        } while (!stack.isEmpty());
        
    }

}
