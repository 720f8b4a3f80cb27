package com.dorratra.introscope.agent.stat;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;

/**
 * A metric's data entry point: tracers record into it, the agent harvests its gatherer each interval.
 */
public interface IDataAccumulator {
	public AgentMetric IDataAccumulator_getMetric();

	public IGatherer IDataAccumulator_getGatherer();

	public boolean IDataAccumulator_isConstant();

	/**
	 * A shut-off accumulator's recording methods drop data, and the null accumulator is always
	 * shut off.
	 */
	public boolean IDataAccumulator_isShutOff();

	public void IDataAccumulator_setShutOff(boolean isShutOff);

	public void forceMetricToExist(BlameStackSnapshot blameStack);

	public boolean IDataAccumulator_hasNewData(int timeslices);

	public boolean isRemoved();

	/**
	 * This marks the accumulator removed and shut off, and the factory replaces it on the next
	 * request for its name.
	 */
	public void setRemoval();
}
