/*
 * Counts per interval the calls on a DatagramChannel whose remote InetSocketAddress pair is
 * accepted by DatagramChannelMap. ITracerFactory_allocateTracer filters each call and returns this
 * instance as the tracer, or null when the call is not counted. createDataAccumulator then derives
 * the metric name from the invocation with formatParameterizedName.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {
    public DatagramSendMethodPerIntervalCounter(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object object) {
        super(introscope, parameters, id, object);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // A clamped socket yields no tracer.
        if (data.isSocketClamped()) {
            return null;
        }
        Object obj = data.getInvocationObject();
        // A wrong object or argument type is reported through wilyAssert and skipped, so the casts
        // below only run on matching types.
        if (!(obj instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() || !(data.getInvocationParameterAsObject(1) instanceof InetSocketAddress)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
            return null;
        }
        DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
        if (DatagramChannelMap.isRequired(channel, remote, getAgent())) {
            // The factory acts as its own tracer, so every counted call uses this same instance.
            return this;
        }
        return null;
    }

    @Override
    protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData data) {
        // When no parameterized name can be formatted, null is returned and no accumulator is
        // created for this invocation.
        String name = formatParameterizedName(data);
        if (name != null) {
            return createDataAccumulator(name);
        }
        return null;
    }
}
