/*
 * Records, for every traced call on a DatagramChannel, the channel and its remote
 * InetSocketAddress argument in DatagramChannelMap under this probe's name parameter. The other
 * datagram tracers in this package later consult that map to decide what to report. The class is
 * both the factory and the tracer: allocation does all the work and returns this same instance.
 * The start, finish and release hooks are empty, so no timing or metric is taken here.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodMappingTracer extends ABundledTracerFactory implements ITracer {
    /**
     * Computed once per instance from the kNone default, and returned unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public DatagramSendMethodMappingTracer(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object sampleTracedObject) {
        super(introscope, parameters, id, sampleTracedObject);
    }

    /**
     * Gets an integer-rate accumulator for the given metric name from the agent's accumulator
     * factory.
     */
    protected final IDataAccumulator createDataAccumulator(String name) {
        return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(name);
    }

    @Override
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.fReentrancyLevel;
    }

    @Override
    public final boolean ITracerFactory_isShutoff() {
        // Always false, so this factory is never reported as shut off.
        return false;
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        Object obj = data.getInvocationObject();
        // A wrong object or argument type is reported through wilyAssert and returns null, so
        // nothing is put into the map for that call.
        if (!(obj instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() || !(data.getInvocationParameterAsObject(1) instanceof InetSocketAddress)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
            return null;
        }
        DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
        // The remote address is passed both as part of the key and as the stored address. The
        // final true matches what SocketChannelFinishConnectMappingTracer passes for connected
        // sockets, while SocketAcceptMappingTracer passes false.
        DatagramChannelMap.put(channel, remote, getNameParameter(), remote, true);
        // Returning the shared instance is enough because the mapping has already been recorded
        // and the trace hooks do nothing.
        return this;
    }

    @Override
    public final void ITracerFactory_releaseTracer(int tracerID, ITracer tracer) {
    }

    @Override
    public final void ITracer_startTrace(int tracerID, InvocationData data) {
    }

    @Override
    public final void ITracer_finishTrace(int tracerID, InvocationData data) {
    }
}
