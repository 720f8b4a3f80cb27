package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Accumulator that folds long data points into its interval value.
 */
public interface ILongAggregatingDataAccumulator extends IDataAccumulator {
	public void ILongAggregatingDataAccumulator_recordDataPoint(long value);

	/**
	 * Same as the plain overload, but also attributes the point to the blame stack snapshot.
	 */
	public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot blameStack);
}
