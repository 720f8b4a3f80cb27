/*
 * Base class for metric gatherers. It holds a type cookie, the start of the current slice, a flag
 * for whether any data arrived, and counters that track how many harvests pass without new data.
 * Public entry points, several of them synchronized on the instance, route through final harvest,
 * reset and reinitialize steps to abstract do-hooks that subclasses implement. Each harvest first
 * updates the idle tracking, and IGatherer_hasNewData compares the idle count with a threshold the
 * caller supplies.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

public abstract class AGatherer implements IGatherer {
    protected AGatherer(int eseTypeCookie, long gatherStartTimestampInMillis) {
        fESETypeCookie = eseTypeCookie;
        fGatherStartTimestampInMillis = gatherStartTimestampInMillis;
        fMetricDataRemovedInterval = 0;
    }

    public final int getESETypeCookie() {
        return fESETypeCookie;
    }

    public final long getStartTimestampInMillis() {
        return fGatherStartTimestampInMillis;
    }

    protected final void resetStartTimestamp(long newStartTimestamp) {
        fGatherStartTimestampInMillis = newStartTimestamp;
    }

    public final synchronized void acceptAggregateTimeslicedValue(
            ATimeslicedValue newAggregate) throws IncompatibleTypesException {
        // Null and absent values are dropped without touching state, so an absent aggregate never
        // marks the gatherer present.
        if (newAggregate == null || newAggregate.dataIsAbsent())
            return;

        doAcceptAggregateTimeslicedValue(newAggregate);
        noteDataIsPresent();
    }
    
	/**
	 * Unlocked variant; unlike the synchronized one it does not check for null, so a null value
	 * throws NullPointerException at dataIsAbsent.
	 */
	public final void acceptValueNonSync(IMetricDataValue newValue) throws IncompatibleTypesException {
		if (newValue.dataIsAbsent()) {
			return;
		}
		doAcceptAggregateTimeslicedValue(newValue);
		fDataPresent = true;
	}
	
    protected final boolean isDataPresent() {
        return fDataPresent;
    }

    protected final boolean isDataAbsent() {
        return !fDataPresent;
    }

    protected final void noteDataIsPresent() {
        fDataPresent = true;
    }

    protected final void noteDataIsAbsent() {
        fDataPresent = false;
    }

    /**
     * Harvest and reset run under one lock, so no value can be accepted between reading the slice
     * and starting the next one.
     */
    public final synchronized ATimeslicedValue[] harvestAndReset(
            long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
        ATimeslicedValue[] tsValueArray =
                harvest(endOfHarvestTimestampInMillis, blameStack);
        reset(endOfHarvestTimestampInMillis);

        return tsValueArray;
    }

    public IMetricDataValue harvestAndReinitializeNonSync(long endOfHarvestTimestampInMillis) {
        ATimeslicedValue[] tsValueArray =
                harvest(endOfHarvestTimestampInMillis, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        reset(endOfHarvestTimestampInMillis);
        noteDataIsAbsent();
        // Reads element 0, so doHarvest must return at least one value.
        return tsValueArray[0];
    }

    /**
     * Harvests without resetting, so accumulated state is kept, although the idle tracking still
     * advances through harvest.
     */
    public IMetricDataValue harvestAndAbandonNonSync(long endOfHarvestTimestampInMillis) {
        ATimeslicedValue[] tsValueArray =
                harvest(endOfHarvestTimestampInMillis, BlameStackSnapshot.kEmptyBlameStackSnapshot);
        return tsValueArray[0];
    }

    protected final ATimeslicedValue[] harvest(
            long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
        // Runs before the subclass harvest, so every harvest counts as one interval for idle
        // tracking.
        changeMetricDataState();

        return doHarvest(endOfHarvestTimestampInMillis, blameStack);
    }

    protected final void reset(long newStartTimestampInMillis) {
        doReset(newStartTimestampInMillis);
    }

    public final synchronized void reinitialize() {
        doReinitialize();
        noteDataIsAbsent();
    }

    protected final void reinitializeNonSync() {
        doReinitialize();
        noteDataIsAbsent();
    }

    protected abstract void doAcceptAggregateTimeslicedValue(
            IMetricDataValue newAggregate) throws IncompatibleTypesException;

    protected abstract ATimeslicedValue[] doHarvest(
            long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack);

    protected abstract void doReset(long newStartTimestampInMillis);

    protected abstract void doReinitialize();

    /**
     * For example, cookie 255, no data and start 0 give "type: 0xff absent: true starttime: 0".
     */
    public String toString() {
        return new StringBuffer("type: 0x").append(
                Integer.toHexString(fESETypeCookie)).append(" absent: ").append(
                isDataAbsent()).append(" starttime: ").append(
                getStartTimestampInMillis()).toString();
    }

    public final ATimeslicedValue[] IGatherer_harvestAndReset(
            long endOfHarvestTimestampInMillis) {
        return harvestAndReset(endOfHarvestTimestampInMillis,
                BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public final ATimeslicedValue[] IGatherer_harvestAndReset(
            long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
        return harvestAndReset(endOfHarvestTimestampInMillis, blameStack);
    }

    public final synchronized ATimeslicedValue[] IGatherer_harvest(
            long endOfHarvestTimestampInMillis) {
        return harvest(endOfHarvestTimestampInMillis,
                BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public final synchronized ATimeslicedValue[] IGatherer_harvest(
            long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
        return harvest(endOfHarvestTimestampInMillis, blameStack);
    }

    public final synchronized void IGatherer_reset(
            long newStartTimestampInMillis) {
        reset(newStartTimestampInMillis);
    }

    public final void IGatherer_acceptAggregateTimeslicedValue(
            ATimeslicedValue newAggregate) throws IncompatibleTypesException {
        acceptAggregateTimeslicedValue(newAggregate);
    }

    public final void IGatherer_reinitialize() {
        reinitialize();
    }

    public final int IGatherer_getESETypeCookie() {
        return getESETypeCookie();
    }

    public boolean IGatherer_canCombineData() {
        return false;
    }

    /**
     * Marks the gatherer's data as present.
     */
    public void forceToExist(BlameStackSnapshot blameStack) {
        noteDataIsPresent();
    }

    /**
     * Called once per harvest. If new data arrived since the last call, the flag is cleared and
     * the idle count is zeroed; otherwise the idle count grows by one, so three harvests with no
     * new data leave it at 3.
     */
    public void changeMetricDataState() {
        if (fIsNewData) {
            if (fMetricDataRemovedInterval > 0) {
                fMetricDataRemovedInterval = 0;
            }
            fIsNewData = false;
        } else {
            fMetricDataRemovedInterval++; 
        }
    }

    /**
     * Stores the caller's threshold, then reports true while new data is pending or the idle count
     * is at most the threshold; with threshold 3, idle counts 0 to 3 give true and 4 gives false.
     */
    public boolean IGatherer_hasNewData(int metricExplosionNumberOfTimeSlicesForRemoval) {
        if(metricExplosionNumberOfTimeSlicesForRemoval != fMetricExplosionNumberOfTimeSlicesForRemoval)
           fMetricExplosionNumberOfTimeSlicesForRemoval = metricExplosionNumberOfTimeSlicesForRemoval;
        
        if (fIsNewData
                || !(fMetricDataRemovedInterval > fMetricExplosionNumberOfTimeSlicesForRemoval)) {
            return true;
        } else {
            return false;
        }
    }

    public long IGatherer_getStartTimestamp() {
        return getStartTimestampInMillis();
    }

    /**
     * Sets the flag that the next changeMetricDataState consumes.
     */
    protected final void newDataPointsReceived() {
        if(!fIsNewData)
        fIsNewData = true;
    }

    private int fESETypeCookie;

    private long fGatherStartTimestampInMillis;

    private boolean fDataPresent;
    
    private boolean fIsNewData;
    
    /**
     * Number of consecutive harvests without new data; it returns to zero at the first harvest
     * after new data arrives.
     */
    private int fMetricDataRemovedInterval;
    
	/**
	 * Only read inside IGatherer_hasNewData, which overwrites it first, so this starting value
	 * never affects a result.
	 */
	private int fMetricExplosionNumberOfTimeSlicesForRemoval = 180000;
}
