package com.dorratra.introscope.agent.stat;

/**
 * Reports each string added during the interval (e.g. exception logs).
 */
public interface IStringEveryEventDataAccumulator extends IDataAccumulator {
	/**
	 * Each call adds one string to the interval's reported events.
	 */
	public void IStringEveryEventDataAccumulator_addString(String value);
}
