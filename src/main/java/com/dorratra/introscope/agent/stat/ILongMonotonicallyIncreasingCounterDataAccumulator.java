package com.dorratra.introscope.agent.stat;

/**
 * Long counter that only grows; its value survives the interval.
 */
public interface ILongMonotonicallyIncreasingCounterDataAccumulator extends IDataAccumulator {
	public void ILongMonotonicallyIncreasingCounterDataAccumulator_increment();

	/**
	 * Takes an int delta while the counter itself holds a long.
	 */
	public void ILongMonotonicallyIncreasingCounterDataAccumulator_add(int delta);
}
