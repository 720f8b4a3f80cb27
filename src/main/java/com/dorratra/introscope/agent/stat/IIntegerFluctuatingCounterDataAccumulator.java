/*
 * Declares how a fluctuating int counter changes: by a signed delta, or by a step up or down, each
 * with or without a blame-stack snapshot.
 */
package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * Int counter that goes up and down (e.g. concurrent invocations); its value survives the interval.
 */
public interface IIntegerFluctuatingCounterDataAccumulator extends IDataAccumulator, IIntegerCounterDataAccumulator {
	public void IIntegerFluctuatingCounterDataAccumulator_add(int delta);

	public void IIntegerFluctuatingCounterDataAccumulator_add(int delta, BlameStackSnapshot blameStack);

	/**
	 * ABlameTimer increments in startTrace and decrements in finishTrace under the same name, so
	 * an unmatched call leaves the count off.
	 */
	public void IIntegerFluctuatingCounterDataAccumulator_increment();

	public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot blameStack);

	public void IIntegerFluctuatingCounterDataAccumulator_decrement();

	public void IIntegerFluctuatingCounterDataAccumulator_decrement(BlameStackSnapshot blameStack);
}
