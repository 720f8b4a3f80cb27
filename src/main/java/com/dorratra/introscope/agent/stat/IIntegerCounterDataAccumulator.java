package com.dorratra.introscope.agent.stat;

/**
 * Int counter whose value can be set directly.
 */
public interface IIntegerCounterDataAccumulator extends IDataAccumulator {
	/**
	 * Replaces the counter's value outright rather than adding to it.
	 */
	public void IIntegerCounterDataAccumulator_setValue(int value);
}
