package com.dorratra.introscope.agent.stat;

/**
 * Long counter whose value can be set directly.
 */
public interface ILongCounterDataAccumulator extends IDataAccumulator {
	/**
	 * Replaces the counter's value outright rather than adding to it.
	 */
	public void ILongCounterDataAccumulator_setValue(long value);
}
