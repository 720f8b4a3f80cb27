/*
 * Adds the number of bytes passed to a traced call to a per-socket rate metric after the call
 * returns without an exception. Like InputStreamMethodResultRateTracer, one shared instance serves
 * all qualifying invocations and reads everything from the InvocationData; the metric name comes
 * from quickFormat at position 7.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class OutputStreamRateTracer extends ASocketCounter implements ITracer {

    protected final ReentrancyLevel fReentrancyLevel;

    public OutputStreamRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {
        String formattedName = quickFormat(data, getMetricPosition());
        if (formattedName != null) {
            return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedName);
        }
        return null;
    }

    /**
     * Returns this only when the invocation needs a socket and has a socket resource, so other
     * calls are not traced.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        return (data.isSocketRequired() && data.hasSocketResource()) ? this : null;
    }

    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

    /**
     * No work is done at start; the byte count is recorded only after the call succeeds.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {

        data.getInvocationObject();
        if (!data.hasInvocationThrownException()) {
            IIntegerRateDataAccumulator rate = createDataAccumulator(data);
            if ((rate != null) && (!rate.IDataAccumulator_isShutOff())) {
                // With three parameters the third is taken as the count, so (buffer, 0, 512) adds
                // 512. Otherwise an array first argument adds its length, so a 64-element array
                // adds 64, and any other single argument counts as one byte.
                int nBytes = 1;
                if (data.getInvocationParameterCount() == 3) {
                    nBytes = (Integer) data.getInvocationParameterAsObject(2);
                } else {
                    Object b = data.getInvocationParameterAsObject(0);
                    if (b.getClass().isArray()) {
                        nBytes = ((byte[]) b).length;
                    }
                }
                rate.IIntegerRateDataAccumulator_addBatchIncidents(nBytes);
            }
        }
    }

    public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
    }

    protected final int getMetricPosition() {
        return 7;
    }
}
