/*
 * Adds the integer return value of a traced call to a per-socket rate metric once the call returns
 * without an exception. The factory hands out this one instance for every qualifying invocation,
 * so per-call values are read from the InvocationData rather than kept in fields. The metric name
 * comes from the inherited quickFormat at position 8, and the accumulator is looked up by that
 * name on each finish.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class InputStreamMethodResultRateTracer extends ASocketCounter implements ITracer {

    protected final ReentrancyLevel fReentrancyLevel;

    public InputStreamMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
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
     * Tracing is enabled only when the invocation needs a socket and already has a socket
     * resource; otherwise null means this call gets no tracer.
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
     * Nothing is measured at start, because the rate needs the return value, which exists only at
     * finish.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {

        data.getInvocationObject();
        if (!data.hasInvocationThrownException()) {
            IIntegerRateDataAccumulator rate = createDataAccumulator(data);
            // The update is skipped when no metric name could be formatted or when the accumulator
            // is shut off.
            if ((rate != null) && (!rate.IDataAccumulator_isShutOff())) {

                // the return value of the instrumented method is added to the rate
                int result;
                if (data.hasMethodResultAvailable()) 
                {
                	Object returnValue = data.getInvocationReturnValueAsObject();
                	// A null return value is skipped silently, while a non-Number or a missing
                	// return value also raises an assertion; in each of these cases nothing is
                	// added. A returned Long of 2048 adds 2048 through intValue.
                	if(returnValue != null) 
                	{
                		if (returnValue instanceof Number)
                		{
                			result = ((Number)returnValue).intValue();		
                		} 
                		else 
                		{
                  			Assertion.wilyAssert("Instrumented method return value is not a Number");
                			return;
                		}
                	}
                	else
                	{
                		return;
                	}
            } 
                else 
                {
                    Assertion.wilyAssert("Instrumented method has no return value");
                    return;
                }

                rate.IIntegerRateDataAccumulator_addBatchIncidents(result);
            }
        }

    }

    public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
    }

    protected final int getMetricPosition() {
        return 8;
    }
}
