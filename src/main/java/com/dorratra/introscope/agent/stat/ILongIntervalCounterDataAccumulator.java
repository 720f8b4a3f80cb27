package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Counts incidents per interval (e.g. responses or errors per interval); the count restarts each interval.
 */
public interface ILongIntervalCounterDataAccumulator extends IDataAccumulator, ILongAggregatingDataAccumulator {
	public void ILongIntervalCounterDataAccumulator_addSingleIncident();

	public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot blameStack);

	/**
	 * Adds count incidents in one call; the total restarts at the next interval.
	 */
	public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long count);
}
