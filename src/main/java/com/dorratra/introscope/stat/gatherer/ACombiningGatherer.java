/*
 * Base for gatherers that fold every incoming data point into one running value per timeslice, so
 * each harvest returns a one-element array. It counts accepted data points between resets; a count
 * of zero is how subclasses detect the first point of a slice and how isEmpty answers. A reset
 * clears subclass state, zeroes the count and moves the start timestamp to the harvest end, so
 * consecutive slices join without a gap. Static helpers merge two integer or long timesliced
 * values when one or both carry no data.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;

public abstract class ACombiningGatherer extends AGatherer {
   protected ACombiningGatherer(int eseTypeCookie,
           long gatherStartTimestampInMillis) {
      super(eseTypeCookie, gatherStartTimestampInMillis);
   }

   protected final ATimeslicedValue[] doHarvest(
           long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
      ATimeslicedValue value =
              harvestSingleValue(endOfHarvestTimestampInMillis, blameStack);

      // Always a single element, which AGatherer's index-0 accessors rely on.
      return new ATimeslicedValue[] { value };
   }

   protected final void doReset(long endOfHarvestTimestampInMillis) {
      resetCombiningGatherer(endOfHarvestTimestampInMillis);
   }

   /**
    * Subclass state is cleared first, then the count is zeroed and the next slice's start is set
    * to the end of this one; a harvest ending at 60000 makes 60000 the new start.
    */
   private void resetCombiningGatherer(long endOfHarvestTimestampInMillis) {
      doResetCombiningGatherer(endOfHarvestTimestampInMillis);
      fDataPointCount = 0;
      resetStartTimestamp(endOfHarvestTimestampInMillis);
   }

   protected abstract void doResetCombiningGatherer(
           long endOfHarvestTimestampInMillis);

   protected final void doReinitialize() {
      fDataPointCount = 0;
      doReinitializeCombiningGatherer();
   }

   protected abstract void doReinitializeCombiningGatherer();

   protected final ATimeslicedValue harvestSingleValue(
           long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack) {
      return doCombiningHarvest(endOfHarvestTimestampInMillis, blameStack);
   }

   protected abstract ATimeslicedValue doCombiningHarvest(
           long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack);

   /**
    * Returns the number of data points payloads acquired by this gatherer since
    * its last reset.
    */
   public final long getDataPointCount() {
      return fDataPointCount;
   }

   /**
    * Counts under the instance lock, then sets the new-data flag that changeMetricDataState reads
    * at the next harvest.
    */
   protected final void incrementDataPointCount() {
      addToDataPointCount(1);
      // accounting method to mark when new Data is added to this gatherer
      newDataPointsReceived();
   }
   
   /**
    * Same effect without the lock, for use only where access is already serialized, since += on a
    * long field is not atomic.
    */
   protected final void incrementDataPointCountNonSync() {
      fDataPointCount = fDataPointCount + 1;
      // accounting method to mark when new Data is added to this gatherer
      newDataPointsReceived();
   }

   protected final synchronized void addToDataPointCount(int dataPointCount) {
      fDataPointCount += dataPointCount;
   }

   protected final synchronized void addToDataPointCount(long dataPointCount) {
      fDataPointCount += dataPointCount;
   }
   
   protected final void addToDataPointCountNonSync(long dataPointCount) {
      fDataPointCount += dataPointCount;
   }
      
   /**
    * True while nothing has been counted since the last reset or reinitialize; bound-tracking
    * subclasses use it to take the first value as both minimum and maximum.
    */
   protected final boolean isFirstDataPoint() {
      if (fDataPointCount == 0)
         return true;
      
      return false;
   }

   public final boolean isEmpty() {
      return isFirstDataPoint();
   }

   public final boolean IGatherer_canCombineData() {
      return true;
   }

   private long fDataPointCount;
   
   /**
    * Harvests with the empty blame stack, then resets and marks data absent so the next slice
    * starts empty. As in harvest, the new data flag is cleared or one idle interval is counted.
    */
   public IMetricDataValue harvestAndReinitializeNonSync(long endOfHarvestTimestampInMillis) {
      // This override calls harvestSingleValue directly rather than harvest, so it builds no
      // array, and the state change that harvest would make has to be made here.
      changeMetricDataState();
      ATimeslicedValue value = harvestSingleValue(endOfHarvestTimestampInMillis, BlameStackSnapshot.kEmptyBlameStackSnapshot);
      reset(endOfHarvestTimestampInMillis);
      noteDataIsAbsent();
      return value;
   }
   
   /**
    * Unlike AGatherer's version, this calls no changeMetricDataState, so the new-data flag and
    * idle count stay as they were, and nothing is reset.
    */
   public IMetricDataValue harvestAndAbandonNonSync(long endOfHarvestTimestampInMillis) {
      ATimeslicedValue value = harvestSingleValue(endOfHarvestTimestampInMillis, BlameStackSnapshot.kEmptyBlameStackSnapshot);
      return value;
   }

	/**
	 * Merges two integer values where one or both may have no data. If both are absent, the result
	 * is an absent value spanning value1's start to value2's stop. Otherwise the present value's
	 * count, value, minimum and maximum are copied; if both are present, value1's are used and
	 * value2 is ignored. For example, value1 absent and value2 with count 3, value 10 and range
	 * 2..20 gives count 3, value 10 and range 2..20, timed by value1's start and stop.
	 */
	protected static ATimeslicedValue absentInt(IntegerTimeslicedValue value1, IntegerTimeslicedValue value2) {
		long dataPointCount;
		if (value1.dataIsAbsent() && value2.dataIsAbsent())
			return new IntegerTimeslicedValue(value1.getType(), value1.getStartTimestampInMillis(), value2.getStopTimestampInMillis(), null, true);
		int minimum;
		int maximum;
		int value;
		if (value1.dataIsAbsent()) {
			dataPointCount = value2.getDataPointCount();
			minimum = value2.getMinimum();
			maximum = value2.getMaximum();
			value = value2.getValue();
		} else {
			dataPointCount = value1.getDataPointCount();
			minimum = value1.getMinimum();
			maximum = value1.getMaximum();
			value = value1.getValue();
		} 
			return new IntegerTimeslicedValue(value1.getType(), value1.getStartTimestampInMillis(), value1.getStopTimestampInMillis(), null, dataPointCount, false, value, minimum, maximum);
	}
  
	/**
	 * Long counterpart of absentInt, with the same choice of source values and timestamps.
	 */
	protected static ATimeslicedValue absentLong(LongTimeslicedValue value1, LongTimeslicedValue value2) {
		long dataPointCount;
		if (value1.dataIsAbsent() && value2.dataIsAbsent())
			return new LongTimeslicedValue(value1.getType(), value1.getStartTimestampInMillis(), value2.getStopTimestampInMillis(), null, true);
		long minimum;
		long maximum;
		long value;
		if (value1.dataIsAbsent()) {
			dataPointCount = value2.getDataPointCount();
			minimum = value2.getMinimum();
			maximum = value2.getMaximum();
			value = value2.getValue();
		} else {
			dataPointCount = value1.getDataPointCount();
			minimum = value1.getMinimum();
			maximum = value1.getMaximum();
			value = value1.getValue();
		} 
			return new LongTimeslicedValue(value1.getType(), value1.getStartTimestampInMillis(), value1.getStopTimestampInMillis(), null, dataPointCount, false, value, minimum, maximum);
	} 
	
}
