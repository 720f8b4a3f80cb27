package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

/**
 * A stall counter with the blame snapshot it is updated with. Implementors override either
 * getAccumulator/getSnapshot or the IIntegerFluctuatingCounterDataAccumulatorWrapper_ pair; the
 * two accumulator getters fall back on each other.
 */
public interface IIntegerFluctuatingCounterDataAccumulatorWrapper
{
	public default IIntegerFluctuatingCounterDataAccumulator getAccumulator()
	{
		// An implementor must override at least one of the two accumulator getters. Their defaults
		// call each other, so overriding neither recurses without end.
		return IIntegerFluctuatingCounterDataAccumulatorWrapper_getAccumulator();
	}

	/**
	 * Null when the accumulator is already bound to its snapshot.
	 */
	public default BlameStackSnapshot getSnapshot()
	{
		return null;
	}

	public default IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getAccumulator()
	{
		return getAccumulator();
	}

	public default IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getSecondaryAccumulator()
	{
		// There is no secondary accumulator unless an implementor provides one.
		return null;
	}
}
