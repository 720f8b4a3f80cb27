/*
 * Holds the stall state of one blame stack frame: the component name, whether a stall has been
 * counted, and the snapshots used by each counted stall. checkIfStalled compares the time against
 * the frame's start time plus the threshold. The first time that threshold is exceeded after a
 * push or init, it counts the stall and sends an error snapshot tagged as a stalled transaction.
 * forceStallWithoutEvent only raises the counters, and pop lowers them again once per recorded
 * snapshot, so the fluctuating counters follow stalls that are still open. A reused slot needs
 * init before push, because only init clears the snapshot list.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StallFeatureStackEntry {
    private static final String STALLED_TRANSACTION = "Stalled Transaction";
	private String fComponentName;
    /**
     * Set after a stall is counted; it blocks a second event from checkIfStalled and enables the
     * decrements in pop.
     */
    private boolean fHaveReportedStall = false;
    /**
     * StallFeature reads this flag to decide which frames receive propagated stalls; init turns it
     * off.
     */
    private boolean fPropagateStallMetric = false; 
    /**
     * The blame stack entry whose start time is measured; it must be set before checkIfStalled is
     * called.
     */
    private BlameStackFeatureStackEntry fEntry;
    private final long fThresholdInMillis;
    final private static String kMetricNameSuffix = ":Stall Count";
    final private BlameStackFeatureBlameStack fStack;

    private IIntegerFluctuatingCounterDataAccumulator fStallAccumulator;
    /**
     * Set only when a stall was attributed to the default back end, so that pop also decrements
     * the original component's counter.
     */
    private IIntegerFluctuatingCounterDataAccumulator fOriginalComponentStallAccumulator;

    /**
     * Holds one snapshot per counted stall; pop decrements once for each, so a frame forced twice
     * is taken back twice.
     */
    private ArrayList snapshots = new ArrayList(2);

    /**
     * These are positions in the array returned by getDefaultBackendData: the original component
     * name at 0 and the default back-end name at 1.
     */
    final private int kOriginalComponentNameIndex = 0;
    final private int kDefaultBackendNameIndex = 1;


    public StallFeatureStackEntry(BlameStackFeatureBlameStack stack, BlameStackFeatureStackEntry entry, long threshold) {
        fStack = stack;
        fEntry = entry;
        fThresholdInMillis = threshold;
    }

    public StallFeatureStackEntry(BlameStackFeatureBlameStack stack, long thresholdInMillis) {
        this(stack, null, thresholdInMillis);
    }

    /**
     * Example: a start time of 1000 and a threshold of 30000 give a stall only when now exceeds
     * 31000; at exactly 31000 the frame is not stalled. The method keeps returning true on later
     * checks, but the count and event happen only once until the next push or init.
     */
    public boolean checkIfStalled(long now){
        boolean haveStalled = now > fEntry.getStartTime() + fThresholdInMillis;
        if (haveStalled && !fHaveReportedStall ) {
            BlameStackSnapshot snapshot = fStack.IBlameStack_getSnapshot(fComponentName);
            forceStallWithoutEvent(snapshot);
            // The stall is marked on the blame stack as an error, then sent as an error snapshot
            // carrying the same message.
            fStack.IBlameStack_addExtraParameter("Error Message", STALLED_TRANSACTION);
        	Map map = new HashMap();
        	map.put("Trace Type", "ErrorSnapshot");
        	map.put("Error Message", STALLED_TRANSACTION);
        	fStack.makeAndSendSnapshot(null, map);
        }
        return haveStalled;
    }
    
    /**
     * Counts a stall for this frame without sending an event. If getDefaultBackendData names this
     * component as the default back end, the back-end counter is raised with the snapshot and the
     * original component's counter without it; otherwise the component's own counter is raised.
     * Unlike checkIfStalled, it does not check fHaveReportedStall, so each call adds another
     * snapshot.
     */
    public void forceStallWithoutEvent(BlameStackSnapshot snapshot) {
        snapshots.add(snapshot);
		String[] data = fStack.getDefaultBackendData();
		if(data != null && fComponentName.equals(data[kDefaultBackendNameIndex])){
			// Attribute the stall to the default back-end component
	        fStallAccumulator = StallFeature.getDefaultBackendAccumulator(fComponentName + kMetricNameSuffix);
	        fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
	        
			// Also count the stall against the original component name
			String originalComponentName = data[kOriginalComponentNameIndex];
	        fOriginalComponentStallAccumulator = StallFeature.getAccumulator(originalComponentName + kMetricNameSuffix);
			fOriginalComponentStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
		}else{
			// Attribute the stall to this component
	        fStallAccumulator = StallFeature.getAccumulator(fComponentName + kMetricNameSuffix);
	        fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_increment(snapshot);
		}
        fHaveReportedStall = true;
    }

    /**
     * Only renames the slot and clears the report flag; the snapshot list is left unchanged.
     */
    public void push(String component) {
        fComponentName = component;
        fHaveReportedStall = false;
    }


    /**
     * Decrements are skipped when no stall was counted; the snapshot list stays until the next
     * init.
     */
    public void pop() {
    	if (fHaveReportedStall && fStallAccumulator!=null) {
            for (Iterator snapshotIterator = snapshots.iterator(); snapshotIterator.hasNext();) {
                BlameStackSnapshot snapshot = (BlameStackSnapshot) snapshotIterator.next();
                fStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement(snapshot);
                if (fOriginalComponentStallAccumulator != null) {
                    fOriginalComponentStallAccumulator.IIntegerFluctuatingCounterDataAccumulator_decrement();
                }
            }
        }
        
        fHaveReportedStall = false;
    }

    public String toString() {
        return "Entry for: " + fComponentName;
    }

    /**
     * Prepares a reused slot for a new frame; StallFeature calls this before push.
     */
    public void init(BlameStackFeatureStackEntry entry) {
        fEntry = entry;
        fHaveReportedStall = false;
        fPropagateStallMetric = false;
        fStallAccumulator = null;
        fOriginalComponentStallAccumulator = null;
        snapshots.clear();
    }

    public void setPropagateStallMetric(boolean b) {
        fPropagateStallMetric = b; 
    }
    
    public boolean shouldPropagateStallMetric() {
        return fPropagateStallMetric;
    }

	/**
	 * Overwrites the component name, so later stall counts for this frame go under the back-end
	 * name.
	 */
	public void setBackend(String component) {
        fComponentName = component;
	}

	public String getComponent() {
		return fComponentName;
	}
}
