package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Accumulator that folds int data points (count, value, min, max) into its interval value.
 */
public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator {
	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);

	/**
	 * Same as the plain overload, but also attributes the data point to the given blame stack
	 * snapshot.
	 */
	public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot blameStack);
}
