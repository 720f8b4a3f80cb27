/*
 * Allocates a concurrent-invocation tracer for a call on a DatagramChannel whose second argument
 * is an InetSocketAddress. It does so only when the socket is not clamped, the argument types
 * match, DatagramChannelMap accepts the channel and remote pair, and a parameterized name can be
 * formatted. In every other case it returns null, so that call is not counted.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodConcurrentInvocationCounter extends ChannelConcurrentInvocationCounter {
    public DatagramSendMethodConcurrentInvocationCounter(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object object) {
        super(introscope, parameters, id, object);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // A clamped socket yields no tracer before any argument is inspected.
        if (data.isSocketClamped()) {
            return null;
        }
        Object obj = data.getInvocationObject();
        // A wrong object or argument type is reported through wilyAssert and yields no tracer, so
        // the casts below only run on matching types.
        if (!(obj instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() || !(data.getInvocationParameterAsObject(1) instanceof InetSocketAddress)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
            return null;
        }
        DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
        // Only pairs accepted by DatagramChannelMap are counted. If formatParameterizedName
        // returns null, the call is also skipped, because no tracer can be allocated without a
        // name.
        if (DatagramChannelMap.isRequired(channel, remote, getAgent())) {
            String name = formatParameterizedName(data);
            if (name != null) {
                return allocateTracer(data, name);
            }
            return null;
        }
        return null;
    }
}
