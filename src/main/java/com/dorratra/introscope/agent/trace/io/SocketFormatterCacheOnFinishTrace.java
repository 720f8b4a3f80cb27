/*
 * Resolves the socket metrics cache when a trace finishes, formatting the name in slot
 * kCacheOnFinish. The socket is the call's receiver when that is a Socket, and otherwise the
 * call's return value. Allocation returns the same instance and does no work.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.Socket;

public class SocketFormatterCacheOnFinishTrace extends SocketFormatterCache
{

    public SocketFormatterCacheOnFinishTrace(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        // Clamped invocations are left untouched.
        if (data.isSocketClamped())
        {
            return;
        }
        executeCache(data);
    }

    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
    {
        return this;
    }

    private void executeCache(InvocationData data)
    {
        Object invocationObject = data.getInvocationObject();
        if (invocationObject instanceof Socket)
        {

            Socket socket = (Socket) invocationObject;
            // A receiver socket that is neither bound nor connected has no port or address to key
            // a cache on, so it is marked as not required.
            if (!socket.isBound() && !socket.isConnected())
            {
                //bail out solution
                data.setSocketRequired(false);
                data.setHasSocketResource(false);
                return;
            }
            allocateTracerAndCache(data, invocationObject, socket);
        }
        else
        {
            // With a non-socket receiver the return value has to be a Socket: a null return leaves
            // data unchanged, and any other type fails the cast with ClassCastException.
            Object resultObject = data.getInvocationReturnValueAsObject();
            if (resultObject == null)
            {
                return;
            }
            Socket socket = (Socket) resultObject;
            allocateTracerAndCache(data, invocationObject, socket);
        }
    }

    protected final int getMetricPosition()
    {
        return SocketFormatMetricsCache.kCacheOnFinish;
    }

}
