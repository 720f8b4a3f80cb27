/*
 * Tracks the method result rate for calls on a DatagramChannel whose second argument is an
 * InetSocketAddress. Only pairs that DatagramChannelMap accepts for this agent are tracked.
 * Allocation filters each call and returns this instance as the tracer. createDataAccumulator
 * names the integer-rate accumulator with formatParameterizedName.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodResultRateTracer extends ChannelMethodResultRateTracer implements ITracer {
    public DatagramSendMethodResultRateTracer(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object object) {
        super(introscope, parameters, id, object);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // A clamped socket is never traced.
        if (data.isSocketClamped()) {
            return null;
        }
        Object obj = data.getInvocationObject();
        // A wrong object or argument type is reported through wilyAssert, and the call is skipped
        // before any cast.
        if (!(obj instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() || !(data.getInvocationParameterAsObject(1) instanceof InetSocketAddress)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
            return null;
        }
        DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
        // The map decides per channel and remote pair; an unmapped or rejected pair returns null
        // and is not traced.
        if (DatagramChannelMap.isRequired(channel, remote, getAgent())) {
            return this;
        }
        return null;
    }

    @Override
    protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData data) {
        // A null name gives a null accumulator, so nothing is recorded for this invocation.
        String name = formatParameterizedName(data);
        if (name != null) {
            return createDataAccumulator(name);
        }
        return null;
    }
}
