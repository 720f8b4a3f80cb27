/*
 * Maps the server channel and the channel it returns into SocketChannelMap when a call on a
 * ServerSocketChannel returns a SocketChannel. Both are recorded under this probe's name
 * parameter, with the server's local port as the address and the flag false, where the
 * connect-side mapping tracer passes true. Allocation skips clamped sockets and any call made
 * while SelectorOpenWatcher marks this thread. The work happens in ITracer_finishTrace, once the
 * result is known. Other tracers, such as SocketBackendTracer and SocketAcceptPerIntervalCounter,
 * later read these entries.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class SocketAcceptMappingTracer extends ABundledTracerFactory implements ITracer {
    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public SocketAcceptMappingTracer(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object sampleTracedObject) {
        super(introscope, parameters, id, sampleTracedObject);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // A clamped socket yields no tracer, so it is never mapped.
        if (data.isSocketClamped()) {
            return null;
        }
        Object obj = data.getInvocationObject();
        // Any other invocation object is reported through wilyAssert, which guarantees the
        // ServerSocketChannel cast in finishTrace.
        if (!(obj instanceof ServerSocketChannel)) {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocketChannel");
            return null;
        }
        // Calls made while this thread is inside the method watched by SelectorOpenWatcher are
        // ignored.
        if (SelectorOpenWatcher.isInSelectorOpen()) {
            return null;
        }
        return this;
    }

    @Override
    public final void ITracerFactory_releaseTracer(int tracerID, ITracer tracer) {
    }

    @Override
    public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return this.fReentrancyLevel;
    }

    @Override
    public final boolean ITracerFactory_isShutoff() {
        return false;
    }

    @Override
    public final void ITracer_startTrace(int tracerID, InvocationData data) {
    }

    @Override
    public final void ITracer_finishTrace(int tracerID, InvocationData data) {
        // Without a method result there is nothing to map, so the gap is reported through
        // wilyAssert.
        if (!data.hasMethodResultAvailable()) {
            Assertion.wilyAssert("Instrumentation error: no method result");
            return;
        }
        Object obj = data.getInvocationReturnValueAsObject();
        // A null result, such as a non-blocking ServerSocketChannel.accept returns when no
        // connection is pending, records nothing.
        if (obj == null) {
            return;
        }
        if (!(obj instanceof SocketChannel)) {
            Assertion.wilyAssert("Instrumentation error: method result is not a SocketChannel");
            return;
        }
        SocketChannel result = (SocketChannel) obj;
        ServerSocketChannel serverChannel = (ServerSocketChannel) data.getInvocationObject();
        // The InetSocketAddress(int) constructor uses the wildcard address. For a server whose
        // local port is 8080, the stored address is the wildcard address with port 8080, not the
        // peer's address.
        InetSocketAddress inboundAddress = new InetSocketAddress(serverChannel.socket().getLocalPort());
        // The server channel is (re)mapped on each call, and the returned channel gets the same
        // name and address. The false flag distinguishes these inbound entries from connect-side
        // ones.
        SocketChannelMap.put(serverChannel, getNameParameter(), inboundAddress, false);
        SocketChannelMap.put(result, getNameParameter(), inboundAddress, false);
    }
}
