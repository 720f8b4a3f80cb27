/*
 * Records a SocketChannel in SocketChannelMap once the traced call on it has returned true without
 * throwing. The entry uses this probe's name parameter, the socket's remote address and the flag
 * true. Allocation accepts every call and returns this single instance, and the start and release
 * hooks do nothing. SocketBackendTracer later uses these entries to recognise client connections.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketChannelFinishConnectMappingTracer extends ABundledTracerFactory implements ITracer {
    private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

    public SocketChannelFinishConnectMappingTracer(IAgent introscope, AttributeListing parameters, ProbeIdentification id, Object sampleTracedObject) {
        super(introscope, parameters, id, sampleTracedObject);
    }

    @Override
    public final ITracer ITracerFactory_allocateTracer(int tracerID, InvocationData data) {
        // Every call gets this shared instance; all filtering happens in ITracer_finishTrace.
        return this;
    }

    @Override
    public final void ITracer_startTrace(int tracerID, InvocationData data) {
    }

    @Override
    public final void ITracer_finishTrace(int tracerID, InvocationData data) {
        // The checks short-circuit, so the return value is only unboxed when the call did not
        // throw and a result is available. A clamped socket is skipped. A false result, as a
        // non-blocking finishConnect returns while the connection is still pending, records
        // nothing until a later call returns true.
        if (data.isSocketClamped() || data.hasInvocationThrownException() || !data.hasMethodResultAvailable() || !((Boolean) data.getInvocationReturnValueAsObject()).booleanValue()) {
            return;
        }
        SocketChannel channel = (SocketChannel) data.getInvocationObject();
        // The address is read from the connected socket itself rather than from any argument of
        // the call.
        InetSocketAddress remote = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
        // The true flag marks this entry as the connect side, while SocketAcceptMappingTracer
        // records inbound channels with false.
        SocketChannelMap.put((SocketChannel) data.getInvocationObject(), getNameParameter(), remote, true);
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
}
