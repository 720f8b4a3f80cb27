/*
 * Reports calls on a SocketChannel as backend calls, using SocketChannelMap for every decision.
 * isRequired needs both the map's agent-aware isRequired check and its client-connection check to
 * pass. getComponentName formats the name only for a channel the map accepts. getResourceAddress
 * returns the address stored for the channel, such as the remote address recorded by
 * SocketChannelFinishConnectMappingTracer.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketBackendTracer extends ChannelBackendTracer {
    public SocketBackendTracer(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object sampleTracedObject) {
        super(introscope, parameters, id, sampleTracedObject);
    }

    @Override
    protected final String getComponentName(InvocationData data) {
        Object obj = data.getInvocationObject();
        // Unlike isRequired, a non-SocketChannel object here returns null without a wilyAssert
        // report.
        if (obj instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) obj;
            if (SocketChannelMap.isRequired(channel, getAgent())) {
                return formatParameterizedName(data);
            }
            return null;
        }
        return null;
    }

    @Override
    protected final boolean isRequired(InvocationData data) {
        Object obj = data.getInvocationObject();
        if (obj instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) obj;
            // Both checks must pass, so a channel the map accepts but does not treat as a client
            // connection yields false.
            if (SocketChannelMap.isRequired(channel, getAgent())) {
                return SocketChannelMap.isClientConnection(channel);
            }
            return false;
        }
        // A non-SocketChannel invocation object is reported through wilyAssert and treated as not
        // required.
        Assertion.wilyAssert("Instrumentation error: invocation object not a SocketChannel");
        return false;
    }

    @Override
    protected String getAnnotationTitle(InvocationData data) {
        // The title is "Socket " followed by the probed method's name; a probe on read gives
        // "Socket read".
        return new StringBuilder("Socket ").append(data.getProbeInformation().getProbeIdentification().getProbeMethodName()).toString();
    }

    @Override
    protected InetSocketAddress getResourceAddress(InvocationData data) {
        Object channel = data.getInvocationObject();
        // The invocation object is passed to the map uncast, and the map returns whatever address
        // it stored for that channel.
        return SocketChannelMap.getAddress(channel);
    }
}
