/*
 * Counts the bytes delivered by DatagramChannel.receive(ByteBuffer) calls into an integer rate
 * accumulator. One instance serves as both the tracer factory and the tracer, because
 * ITracerFactory_allocateTracer returns the instance itself once the call has been checked.
 * ITracer_startTrace stores the buffer's position before the call under the "startPosition" key of
 * the InvocationData. ITracer_finishTrace reads that key back after the call and records the
 * change in position. startTrace must therefore run before finishTrace on the same InvocationData.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
*    Summary Rate trace info for Channel.receive(ByteBuffer)
*    accumulates the number of bytes that were actually received during this invocation of receive
***/ 

public final class SummaryReceiveMethodResultRateTracer extends ABundledTracerFactory implements ITracer {

    /**
     * Computed once in the constructor by passing the kNone default through
     * calculateReentrancyLevel, and returned unchanged by ITracerFactory_getReentrancyLevel.
     */
    private final ReentrancyLevel fReentrancyLevel;

    public SummaryReceiveMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object firstInvokedObject) {
        super(agent, parameters, probeIdentification, firstInvokedObject);
        this.fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    protected final IDataAccumulator createDataAccumulator(final String formattedName) {
        // Called on every finishTrace with the current formatted name, and finishTrace casts the
        // result to IIntegerRateDataAccumulator, so this must keep returning an integer rate
        // accumulator.
        return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(formattedName);
    }

    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    public final boolean ITracerFactory_isShutoff() {
        // The factory never reports itself as shut off, so stats are turned off only through the
        // accumulator check in finishTrace.
        return false;
    }

    /**
     * Accepts only a DatagramChannel target with exactly one ByteBuffer argument; every other
     * shape raises an assertion and returns null, so no tracer is allocated for it.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerFlags, InvocationData invocationData) {
        Object invokedObject = invocationData.getInvocationObject();
        if (invokedObject instanceof DatagramChannel) {
            int parameterCount = invocationData.getInvocationParameterCount();
            if (parameterCount == 1) {
                boolean isParameter0AcceptableType = (invocationData.getInvocationParameterAsObject(0) instanceof ByteBuffer);
                if (isParameter0AcceptableType) {
                    return this;
                }
            }

            // Reached for a DatagramChannel target whose argument count is not 1 or whose first
            // argument is not a ByteBuffer.
            Assertion.wilyAssert("Instrumentation error: method parameter not a ByteBuffer");
            return null;
        } else {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel");
            return null;
        }
    }

    /**
     * Nothing to release, since allocateTracer hands out this shared instance rather than a new
     * tracer.
     */
    public final void ITracerFactory_releaseTracer(int tracerFlags, ITracer releasedTracer) {
        // do nothing
    }
    public final void ITracer_startTrace(int tracerFlags, InvocationData invocationData) {
        ByteBuffer byteBuffer = (ByteBuffer) invocationData.getInvocationParameterAsObject(0);
        // The position is autoboxed to an Integer, which finishTrace later unboxes.
        invocationData.put("startPosition", byteBuffer.position());
    }

    public final void ITracer_finishTrace(int tracerFlags, InvocationData invocationData) {
        // Clamped invocations record nothing and do not even look up the accumulator.
        if (invocationData.isSocketClamped()) {
            return;
        }
        IIntegerRateDataAccumulator rateAccumulator = (IIntegerRateDataAccumulator) createDataAccumulator(getFormattedName());

        //-- skip when stats generation is turned off
        if (!rateAccumulator.IDataAccumulator_isShutOff() && !invocationData.hasInvocationThrownException()) {
            // Runs only when the accumulator is on and receive returned normally; for example, a
            // start position of 10 and a position of 74 after the call give bytesRead 64, which is
            // added as 64 batch incidents, while a call that fills nothing gives 0 and records
            // nothing.
            int startPosition = ((Integer) invocationData.get("startPosition")).intValue();
            ByteBuffer byteBuffer = (ByteBuffer) invocationData.getInvocationParameterAsObject(0);
            int bytesRead = byteBuffer.position() - startPosition;
            if (bytesRead > 0) { //-- we add incidents only if we got some data
                rateAccumulator.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead);
            }
        }
    }

}
