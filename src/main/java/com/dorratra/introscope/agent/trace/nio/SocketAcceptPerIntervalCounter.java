/*
 * Counts per interval the ServerSocketChannel calls that return a SocketChannel which
 * SocketChannelMap accepts for this agent. Allocation rejects clamped sockets, non-server channels
 * and calls made while SelectorOpenWatcher marks the thread, and returns this instance otherwise.
 * The decision about the returned channel is made later, in createDataAccumulator, once the method
 * result exists. Any null there means no accumulator and so no count for that call.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class SocketAcceptPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {
    public SocketAcceptPerIntervalCounter(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object sampleTracedObject) {
        super(introscope, parameters, id, sampleTracedObject);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // A clamped socket yields no tracer.
        if (data.isSocketClamped()) {
            return null;
        }
        Object obj = data.getInvocationObject();
        // A non-server channel is reported through wilyAssert and returns null.
        if (!(obj instanceof ServerSocketChannel)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocketChannel");
            return null;
        }
        // Calls made inside the selector-open window on this thread are not counted.
        if (SelectorOpenWatcher.isInSelectorOpen()) {
            return null;
        }
        return this;
    }

    @Override
    protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData data) {
        if (!data.hasMethodResultAvailable()) {
            // A missing method result is reported through wilyAssert, and no accumulator is
            // created.
            Assertion.wilyAssert("Instrumentation error: no method result");
            return null;
        }
        Object obj = data.getInvocationReturnValueAsObject();
        // A null return value, meaning no channel came back, creates no accumulator and counts
        // nothing.
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof SocketChannel)) {
            Assertion.wilyAssert("Instrumentation error: method result is not a SocketChannel");
            return null;
        }
        SocketChannel result = (SocketChannel) obj;
        // The returned channel must be accepted by SocketChannelMap, such as an entry
        // SocketAcceptMappingTracer recorded. The metric name must also format to something other
        // than null.
        if (SocketChannelMap.isRequired(result, getAgent())) {
            String name = formatParameterizedName(data);
            if (name != null) {
                return createDataAccumulator(name);
            }
            return null;
        }
        return null;
    }
}
