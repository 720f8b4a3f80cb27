/*
 * Tracks how long each frame of a blame stack has been running and raises stall metrics and events
 * when a frame passes the threshold. A parallel array of StallFeatureStackEntry objects mirrors
 * the blame stack by depth: onBeforePush fills the slot at nextIndex and onAfterPop empties the
 * top slot, so nextIndex equals the mirrored depth. setFrontBoundary and setEndBoundary mark the
 * current top frame as the front-end or back-end frame. checkIfStalled uses those marks to carry a
 * stall found at the top down onto the boundary frames. The push, pop, boundary and stall-check
 * methods synchronize on the blame stack's own lock.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBoundaryBlameStackFeature;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

public class StallFeature implements IBoundaryBlameStackFeature, IBlameStackFeature {
    final private BlameStackFeatureBlameStack fStack;
    /**
     * Slots are preallocated and reused across pushes; only indices below nextIndex hold live
     * frames, and the rest keep stale state until init is called on them.
     */
    private StallFeatureStackEntry stackEntries[];
    /**
     * Depth of the mirrored stack and also the next free slot; the top frame is at nextIndex-1.
     */
    private int nextIndex;

    final private long stallThresholdInMillis;

    /**
     * Array index of the front-end frame, or -1 when none has been marked; setFrontBoundary sets
     * it to the current top and only tearDown clears it.
     */
    private int frontEndIndex = -1;
    /**
     * Set once a stall has been counted against the front-end path, so the propagation loop in
     * checkIfStalled runs at most once until the front-end frame is popped.
     */
    private boolean haveForcedStallInFrontEnd;

    /**
     * Array index of the back-end frame, or -1; it is reset to -1 when that frame is popped.
     */
    private int backEndIndex = -1;

    /**
     * Taken once from StallSweeper at construction and exposed to the package through
     * getSweeperSlotValue.
     */
    private int sweeperSlotValue;

    /**
     * Plays the same role as haveForcedStallInFrontEnd, for the back-end frame.
     */
    private boolean haveForcedStallInBackEnd = false;

    public StallFeature(long stallThreshold, BlameStackFeatureBlameStack stallStack)
    {
        stallThresholdInMillis = stallThreshold;
        fStack = stallStack;

        // Ten slots are filled up front so the first ten pushes allocate nothing; deeper stacks
        // grow the array in newStackEntryResizingIfNecessary.
        stackEntries = new StallFeatureStackEntry[10];
        for (int i = 0; i < stackEntries.length; i++) {
            stackEntries[i] = new StallFeatureStackEntry(fStack, stallThreshold);
        }

        nextIndex = 0;

        sweeperSlotValue = StallSweeper.getNewSlotValue();
    }

    /**
     * Returns the slot at nextIndex, reinitialized for the given blame stack entry, without
     * advancing nextIndex; the caller does that. When the array is full it doubles: with 10 slots
     * and nextIndex 10, slots 0-9 are copied, slots 10-19 get fresh entries, and slot 10 is
     * returned. It is called only under the stack lock.
     */
    private StallFeatureStackEntry newStackEntryResizingIfNecessary(final BlameStackFeatureStackEntry entry) {
        if (nextIndex == stackEntries.length) {
            StallFeatureStackEntry[] newStackEntries = new StallFeatureStackEntry[stackEntries.length * 2];
            System.arraycopy(stackEntries, 0, newStackEntries, 0, stackEntries.length);
            // Here nextIndex equals the old length, so only the new upper half needs fresh
            // entries.
            for (int i = nextIndex; i < newStackEntries.length; i++) {
                newStackEntries[i] = new StallFeatureStackEntry(fStack, stallThresholdInMillis);
            }
            stackEntries = newStackEntries;
        }

        final StallFeatureStackEntry newStackEntry = stackEntries[nextIndex];
        // init clears the flags, accumulators and snapshots left by the frame that last used this
        // slot.
        newStackEntry.init(entry);

        return newStackEntry;
    }

    /**
     * Looks up the integer aggregating fluctuating counter for the metric name through the agent's
     * accumulator factory. If the agent is not available, the exception is passed to
     * AgentShim.handleError and null is returned.
     */
    static public IIntegerFluctuatingCounterDataAccumulator getAccumulator(String name)
    {
        try {
            IIntegerFluctuatingCounterDataAccumulator accumulator =AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(name);
            return accumulator;
        } catch (AgentNotAvailableException e) {
            AgentShim.handleError("please, someone, tell me what this means",e);
        }
        return null;
    }

    /**
     * Works like getAccumulator but asks the factory for the back-end variant of the counter.
     */
    static public IIntegerFluctuatingCounterDataAccumulator getDefaultBackendAccumulator(String name) {
        try {
            IIntegerFluctuatingCounterDataAccumulator accumulator =AgentShim.getAgent().IAgent_getDataAccumulatorFactory().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(name);
            return accumulator;
        } catch (AgentNotAvailableException e) {
            AgentShim.handleError("please, someone, tell me what this means",e);
        }
        return null;

    }


    public void onBeforePush(BlameStackFeatureStackEntry entry) {
        synchronized (getLock()) {
            // The slot records the entry's component name before nextIndex moves past it.
            newStackEntryResizingIfNecessary(entry).push(entry.getComponent());
            nextIndex++;
        }
    }


    private Object getLock() {
        return fStack.getLock();
    }

    /**
     * Pops the top slot, which takes back any stall counts it added, then clears the forced-stall
     * flag of whichever boundary sits at the top. The back-end index is dropped as well, while
     * frontEndIndex keeps its value.
     */
    public void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry) {
        synchronized (getLock()) {
            stackEntries[nextIndex-1].pop();
            if (stackLocationIsBackEnd()) {
                haveForcedStallInBackEnd = false;
                backEndIndex = -1;
            }
            if (stackLocationIsFrontEnd()) {
                haveForcedStallInFrontEnd = false;
            }
            nextIndex--;
        }
    }

    /**
     * Tests the top frame first. Example with the front end at index 0, the back end at 2 and
     * depth 4: if frame 3 has stalled, every slot flagged for propagation is forced, then slot 2
     * is forced with a snapshot for its component, each only once because of the two flags. If
     * frame 3 has not stalled, slots 2 and 0 are tested against their own start times.
     */
    public void checkIfStalled(long now) {
        synchronized (getLock()) {
            if (fStack.IBlameStack_isEmpty()) {
                return;
            }
            final StallFeatureStackEntry entry = stackEntries[nextIndex-1];

            boolean componentStalled = entry.checkIfStalled(now);
            if (componentStalled) {
                // A stall at the front-end frame itself was already counted by
                // entry.checkIfStalled, so only the flag is set.
                if (stackLocationIsFrontEnd()) {
                    haveForcedStallInFrontEnd = true;
                } else if (stackLocationIsDeeperThanFrontEnd() && !haveForcedStallInFrontEnd) {
                    // Forces a stall, with the empty snapshot, on each live slot from the bottom
                    // to the top whose propagate flag is on, so the counts rise without another
                    // event.
                    for (int i = 0; i < nextIndex; i++) {
                        if (stackEntries[i] != null && stackEntries[i].shouldPropagateStallMetric()) {
                            stackEntries[i].forceStallWithoutEvent(BlameStackSnapshot.kEmptyBlameStackSnapshot);
                        }
                    }

                    haveForcedStallInFrontEnd = true;
                }
                if (stackLocationIsBackEnd()) {
                    haveForcedStallInBackEnd = true;
                } else if (stackLocationIsDeeperThanBackEnd() && !haveForcedStallInBackEnd) {
                    final StallFeatureStackEntry backendEntry = stackEntries[backEndIndex];
                    // The snapshot is taken for the back-end frame's component, which
                    // setEndBoundary set to the back-end component name.
                    backendEntry.forceStallWithoutEvent(fStack.IBlameStack_getSnapshot(backendEntry.getComponent()));
                    haveForcedStallInBackEnd = true;
                }
            } else {
                // With a healthy top frame, a boundary frame may still have run past the
                // threshold; its own checkIfStalled records and reports that once.
                if (stackLocationIsDeeperThanBackEnd() && stackEntries[backEndIndex].checkIfStalled(now)) {
                    haveForcedStallInBackEnd = true;
                }
                if (stackLocationIsDeeperThanFrontEnd() && stackEntries[frontEndIndex].checkIfStalled(now)) {
                    haveForcedStallInFrontEnd = true;
                }
            }
        }
    }

    /**
     * This and the boundary predicates below compare the top index, nextIndex-1, with the stored
     * boundary index, and each is false while its boundary is unset (-1).
     */
    private boolean stackLocationIsFrontEnd() {
        if (hasFrontEndBeenSet() && nextIndex-1 == frontEndIndex) return true;
        return false;
    }

    private boolean stackLocationIsDeeperThanBackEnd() {
        if (hasBackendBeentSet() && nextIndex-1 > backEndIndex) return true;
        return false;
    }

    private boolean stackLocationIsBackEnd() {
        if (hasBackendBeentSet() && nextIndex-1 == backEndIndex) return true;
        return false;
    }

    private boolean hasBackendBeentSet() {
        if (backEndIndex != -1) return true;
        return false;
    }

    private boolean stackLocationIsDeeperThanFrontEnd() {
        if (hasFrontEndBeenSet() && nextIndex-1 > frontEndIndex) return true;
        return false;
    }

    private boolean hasFrontEndBeenSet() {
        if (frontEndIndex != -1) return true;
        return false;
    }

    /**
     * Returns the feature to an empty state with no boundaries and removes it from the sweeper;
     * reset registers it again.
     */
    public void tearDown() {
        haveForcedStallInFrontEnd = false;
        haveForcedStallInBackEnd = false;
        nextIndex = 0;
        frontEndIndex = -1;
        backEndIndex = -1;
        StallSweeper.getInstance().deregister(this);
    }

    /**
     * Marks the current top frame as the front end and turns on its propagate flag, so that frame
     * is included when a deeper stall is forced onto the front-end path.
     */
    public void setFrontBoundary(String component) {
        synchronized (getLock()) {
            frontEndIndex = nextIndex - 1;

            if (stackEntries[frontEndIndex] != null)
                stackEntries[frontEndIndex].setPropagateStallMetric(true);
        }
    }

    /**
     * Marks the current top frame as the back end and renames its slot to the given component, so
     * stall counts for that frame go under that name.
     */
    public void setEndBoundary(String component) {
	    synchronized (getLock()) {
            backEndIndex = nextIndex - 1;
            stackEntries[nextIndex-1].setBackend(component);
	    }
    }

    public void reset() {
        StallSweeper.getInstance().register(this);
    }

    int getSweeperSlotValue() {
        return sweeperSlotValue;
    }

    /**
     * Applies only to the current top frame and needs a non-empty stack, because nextIndex-1 is
     * used as an index.
     */
    public void setComponentMetricPropagateFlag(String component, int flag) {
        // the lowest bit of the flag selects stall metric propagation
        if ((flag & 1) != 0)
            stackEntries[nextIndex - 1].setPropagateStallMetric(true);
        else
            stackEntries[nextIndex - 1].setPropagateStallMetric(false);
    }

}
