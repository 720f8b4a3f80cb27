/*
 * Replays a fixed list of integers as harvested values. addValues appends to the list, each
 * harvest reports the value at the current index, and reset moves the index forward only on every
 * second call, so each value is reported across two reset cycles. Once the list is used up,
 * harvests return a value marked as having no data. Incoming values are rejected, and the gatherer
 * reports that it cannot combine data.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;

/**
 * Simple Gatherer that returns the added values in the order they were added.
 */
public class DeterministicIntegerGatherer implements IGatherer
{
    private final int fTypeCookie;
    /**
     * Grows only by copying into a new array in addValues; the index never moves backward, so
     * values before it are not read again.
     */
    private int[] fValues;

    private int fCurIndex;
    private long fLastTimestamp;
    /**
     * Flipped by each reset while data remains; when it is true, that reset advances fCurIndex.
     */
    private boolean fTimeToIncrement;
    
    public DeterministicIntegerGatherer(int typeCookie, long startTimestamp) {
        fTypeCookie = typeCookie;
        fValues = new int[0];
        fCurIndex = 0;
        fLastTimestamp = startTimestamp;
        fTimeToIncrement = false;
    }
    
    public final synchronized void addValues(int[] newValues) {
        int[] oldValues = fValues;
        int totalLength = oldValues.length + newValues.length;
        fValues = new int[totalLength];
        System.arraycopy(oldValues, 0, fValues, 0, oldValues.length);
        System.arraycopy(newValues, 0, fValues, oldValues.length, newValues.length);
    }
    
    public final synchronized boolean hasDataRemaining() {
        if (fCurIndex < fValues.length) {
            return true;
        }
        return false;
    }

    public final ATimeslicedValue[] IGatherer_harvestAndReset(long when)
    {
        return IGatherer_harvestAndReset(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public final synchronized ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blameStack)
    {
        // Harvest and reset run under one lock, so the reported value is the one at the index
        // before this reset moves it.
        ATimeslicedValue[] result = IGatherer_harvest(when, blameStack);
        IGatherer_reset(when);
        return result;
    }

    public final ATimeslicedValue[] IGatherer_harvest(long when)
    {
        return IGatherer_harvest(when, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    public final synchronized ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStack)
    {
        ATimeslicedValue[] result = new ATimeslicedValue[1];
        
        if (hasDataRemaining()) {
            // The reported slice runs from the last reset (or construction) up to when; harvesting
            // alone never moves the index.
            result[0] = new IntegerTimeslicedValue(fTypeCookie, fLastTimestamp, when, blameStack, fValues[fCurIndex]);
        } 
        else {
            result[0] = new IntegerTimeslicedValue(fTypeCookie, fLastTimestamp, when, blameStack, true);            
        }
        
        return result;
    }

    
    public final synchronized void IGatherer_reset(long when)
    {
        // The timestamp moves even when no data remains, so each later harvest covers only the
        // time since the last reset.
        fLastTimestamp = when;
        
        // Only move to next index on every second call
        // to IGatherer_reset.
        if (! hasDataRemaining()) {
            return;
        }
        
        // Trace with values {7, 9}: the first reset sets the flag, the second advances to 9, the
        // third sets the flag again, and the fourth moves past the end; after that, harvests
        // report no data and resets only update the timestamp.
        if (fTimeToIncrement) {
            fCurIndex++;
        }
        fTimeToIncrement = ! fTimeToIncrement;
    }

    public final void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException
    {
        throw new IncompatibleTypesException("Can't change value of a deterministic gatherer");
    }

    public final void IGatherer_reinitialize()
    {
        // no op
    }

    public final int IGatherer_getESETypeCookie()
    {
        return fTypeCookie;
    }

    public boolean IGatherer_canCombineData()
    {
        return false;
    }
    
    public void forceToExist(BlameStackSnapshot blameStack) {}
    
    public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException 
    {
        throw new IncompatibleTypesException("Can't change value of a deterministic gatherer");
    }
    
    public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS) 
    {
        // Harvests without resetting, so repeated calls keep returning the same value and the
        // replay does not advance.
        return IGatherer_harvest(harvestTimeMS)[0];
    }
    
    public boolean IGatherer_hasNewData(int timeslices)
    {
        // Always true, even after the list is used up, whatever timeslice is asked about.
        return true;
    }

    public long IGatherer_getStartTimestamp() {
		return fLastTimestamp;
	}

	public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS) {
		return IGatherer_harvest(harvestTimeMS)[0];
	}
    
}
