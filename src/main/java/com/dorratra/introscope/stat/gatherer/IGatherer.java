/*
 * Contract for the gatherer of one metric. Data goes in as single values or as aggregate
 * timesliced values, and comes out as timesliced values at harvest, with or without a blame stack
 * snapshot. The gatherer is then reset to a new start time or reinitialized.
 */
package com.dorratra.introscope.stat.gatherer;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

/**
 * Collects a metric's data over an interval and hands it out as timesliced values at harvest.
 */
public interface IGatherer {
	public ATimeslicedValue[] IGatherer_harvestAndReset(long endOfHarvestTimestampInMillis);

	public ATimeslicedValue[] IGatherer_harvestAndReset(long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack);

	public ATimeslicedValue[] IGatherer_harvest(long endOfHarvestTimestampInMillis);

	public ATimeslicedValue[] IGatherer_harvest(long endOfHarvestTimestampInMillis, BlameStackSnapshot blameStack);

	public void IGatherer_reset(long newStartTimestampInMillis);

	/**
	 * Throws IncompatibleTypesException when the aggregate cannot be merged into this gatherer.
	 */
	public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException;

	public void IGatherer_reinitialize();

	public int IGatherer_getESETypeCookie();

	public boolean IGatherer_canCombineData();

	public void forceToExist(BlameStackSnapshot blameStack);

	public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException;

	public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS);

	public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS);

	public boolean IGatherer_hasNewData(int timeslices);

	public long IGatherer_getStartTimestamp();
}
