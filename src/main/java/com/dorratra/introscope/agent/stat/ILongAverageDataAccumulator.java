package com.dorratra.introscope.agent.stat;

/**
 * Long accumulator reporting the average (with min, max and count) of its data points per interval.
 */
public interface ILongAverageDataAccumulator extends IDataAccumulator, ILongAggregatingDataAccumulator {
}
