/*
 * Counts, per interval, the invocations that return a non-null value passing the result filter,
 * attaching a blame stack snapshot to each incident. Start pushes the call onto the blame stack
 * when blame tracking is enabled, and finish always pops it, clamped or not, before deciding
 * whether to count.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * Counts per interval the invocations that return a non-null result passing the result filter,
 * recording the blame stack snapshot with each incident.
 */

public final class SummaryReceiveMethodPerIntervalCounter extends ASingleMetricTracerFactory
{
	public SummaryReceiveMethodPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	public final void ITracer_startTrace(int probeIndex, InvocationData invocationData)
	{
	  addToBlameStackIfEnabled(invocationData);
	}

	/**
	 * Creates a long interval counter, which finishTrace relies on when it casts the accumulator
	 * returned by getDataAccumulator.
	 */
	protected final IDataAccumulator createDataAccumulator(String metricName)
	{
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
	}

	public final void ITracer_finishTrace(int probeIndex, InvocationData invocationData)
	{
		// Clamped calls are not counted, but the blame stack entry is still removed so start and
		// finish stay balanced.
		if (invocationData.isSocketClamped())
	    {
		  removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);
		  return;
	    }
		
		// The snapshot is taken when the entry is removed, so the counted incident carries the
		// blame context of this call.
		BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData); 
		// No thrown-exception check is made here; result availability, a non-null return and the
		// result filter alone decide, so a call with no result or a null result is not counted.
		if (invocationData.hasMethodResultAvailable())
		{
			Object methodReturnValue = invocationData.getInvocationReturnValueAsObject();
			if ((methodReturnValue != null) && invocationPassesResultFilter (invocationData))
			{
				ILongIntervalCounterDataAccumulator count = (ILongIntervalCounterDataAccumulator)getDataAccumulator(invocationData);
				if (!count.IDataAccumulator_isShutOff())
				{
					count.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
				}
			}
		}
	}
}
