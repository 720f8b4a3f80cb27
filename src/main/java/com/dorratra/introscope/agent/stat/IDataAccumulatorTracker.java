package com.dorratra.introscope.agent.stat;

/**
 * Receives the accumulators a factory creates, so they are harvested and reported.
 */
public interface IDataAccumulatorTracker {
	public void IDataAccumulatorTracker_trackAccumulator(IDataAccumulator accumulator);

	/**
	 * Reverses IDataAccumulatorTracker_trackAccumulator for the same accumulator instance.
	 */
	public void IDataAccumulatorTracker_untrackAccumulator(IDataAccumulator accumulator);
}
