package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Counts incidents per interval; reported as a rate per second.
 */
public interface IIntegerRateDataAccumulator extends IDataAccumulator {
	/**
	 * The snapshot attributes the single incident to a blame stack.
	 */
	public void IIntegerRateDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack);

	/**
	 * Adds count incidents in one call instead of count single calls.
	 */
	public void IIntegerRateDataAccumulator_addBatchIncidents(int count);

	public void IIntegerRateDataAccumulator_addBatchIncidents(int count, BlameStackSnapshot blameStack);
}
