package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.blame.FixedNameBlameStackSnapshot;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;

/**
 * The stall state of one transaction cache: the stack element being watched and when its stall
 * was last reported.
 */
public interface IStallPoint
{
	public void updateLastReportedStallTime(long lastReportedStallTime);
	/**
	 * Replaces the stack element whose stall is being watched.
	 */
	public IStackElement setInvocationData(IStackElement data);

	/**
	 * The stall counter named by the snapshot's fixed name (e.g. "Backend:Stall Count").
	 */
	public default IIntegerFluctuatingCounterDataAccumulator obtainSubScriber(FixedNameBlameStackSnapshot snapshot)
	{
		// Looked up by name on every call, through the agent of the WilyTransactionStructure
		// instance, so snapshots with equal names share one counter.
		return WilyTransactionStructure.getInstance().getAgent().IAgent_getDataAccumulatorFactory()
				.safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(snapshot.getName());
	}
}
