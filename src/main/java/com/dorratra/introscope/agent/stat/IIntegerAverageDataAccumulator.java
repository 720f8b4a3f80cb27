package com.dorratra.introscope.agent.stat;

/**
 * Int accumulator reporting the average (with min, max and count) of its data points per interval.
 */
public interface IIntegerAverageDataAccumulator extends IDataAccumulator, IIntegerAggregatingDataAccumulator {
}
