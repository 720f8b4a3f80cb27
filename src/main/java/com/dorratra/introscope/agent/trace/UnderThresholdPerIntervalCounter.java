/*
 * Counts, per interval, the traced invocations whose wall-clock time does not exceed a configured
 * threshold. Start records the start time and pushes onto the blame stack if enabled. Finish pops
 * it, compares the elapsed milliseconds with the threshold, and adds one incident to a long
 * interval counter unless that counter is shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

public final class UnderThresholdPerIntervalCounter extends ASingleMetricTracerFactory
{
    private final int fThresholdInMillis;

    public UnderThresholdPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification identification,
            Object sampleTracedObject)
    {
        super(agent, parameters, identification, sampleTracedObject);
        // Defaults to -1 when the parameter is absent; in that case only an elapsed value of -1 or
        // less passes the check in finish.
        fThresholdInMillis = getIntegerParameter("threshold", -1);
    }

    public final void ITracer_startTrace(int probeIndex, InvocationData invocationData)
    {
        invocationData.storeWallClockStartTime();
        addToBlameStackIfEnabled(invocationData);
    }

    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
        return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
    }

    public final void ITracer_finishTrace(int probeIndex, InvocationData invocationData)
    {
        // Removed before the threshold test so every finish balances its start on the blame stack,
        // whether or not the call is counted.
        BlameStackSnapshot blameStackSnapshot = removeFromBlameStackIfEnabledAndReturnSnapshot(invocationData);

        // Inclusive: with a threshold of 500, an elapsed 500 ms is counted and 501 ms is not.
        if (invocationData.getWallClockElapsedTimeAsInt()<= fThresholdInMillis)
        {
            ILongIntervalCounterDataAccumulator count =
                    (ILongIntervalCounterDataAccumulator) getDataAccumulator(invocationData);

            if (!count.IDataAccumulator_isShutOff())
            {
                count.ILongIntervalCounterDataAccumulator_addSingleIncident(blameStackSnapshot);
            }
        }
    }
}
