/*
 * Decides, for each call on a DatagramChannel whose second argument is an InetSocketAddress,
 * whether that call is reported as a backend call, and supplies its component name, annotation
 * title and resource address. Every decision is a lookup in DatagramChannelMap keyed on the
 * channel and that remote address. Entries are put there by DatagramSendMethodMappingTracer, so
 * these lookups only succeed for pairs it has already recorded. isRequired limits reporting to
 * pairs the map treats as client connections, and getComponentName adds the agent-aware isRequired
 * check of the map.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramSendMethodBackendTracer extends ChannelBackendTracer {
    public DatagramSendMethodBackendTracer(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object object) {
        super(introscope, parameters, id, object);
    }

    @Override
    protected final String getComponentName(InvocationData data) {
        // The name comes from formatParameterizedName only when the map accepts this channel and
        // remote pair. A null result means the call gets no component name.
        Object obj = data.getInvocationObject();
        if (obj instanceof DatagramChannel) {
            DatagramChannel channel = (DatagramChannel) obj;
            // Parameter index 1 is the second argument, the remote address, which together with
            // the channel forms the map key.
            InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
            if (DatagramChannelMap.isRequired(channel, remote, getAgent())) {
                return formatParameterizedName(data);
            }
            return null;
        }
        // When the invocation object is not a DatagramChannel, the mismatch is reported through
        // wilyAssert and null is returned, so no name is produced.
        Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
        return null;
    }

    @Override
    protected final boolean isRequired(InvocationData data) {
        // The checks short-circuit in this order, so parameter 1 is only read when parameters are
        // available, and neither cast below runs unless both types match; any failed check returns
        // false.
        if (!(data.getInvocationObject() instanceof DatagramChannel) || !data.hasInvocationParametersAvailable() || !(data.getInvocationParameterAsObject(1) instanceof InetSocketAddress)) {
            return false;
        }
        DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
        // A pair the map does not classify as a client connection returns false even if it is
        // mapped, so only client-side sends become backend calls.
        if (DatagramChannelMap.isClientConnection(channel, remote)) {
            return DatagramChannelMap.isClientRequired(channel, remote, getAgent());
        }
        return false;
    }

    @Override
    protected String getAnnotationTitle(InvocationData data) {
        // The title is "Datagram " followed by the probed method's name; for a probe on a method
        // named send this gives "Datagram send".
        return new StringBuilder("Datagram ").append(data.getProbeInformation().getProbeIdentification().getProbeMethodName()).toString();
    }

    @Override
    protected InetSocketAddress getResourceAddress(InvocationData data) {
        DatagramChannel channel = (DatagramChannel) data.getInvocationObject();
        InetSocketAddress remote = (InetSocketAddress) data.getInvocationParameterAsObject(1);
        // The reported address is whatever the map holds for this channel and remote pair, not
        // necessarily the argument itself.
        return DatagramChannelMap.getAddress(channel, remote);
    }
}
